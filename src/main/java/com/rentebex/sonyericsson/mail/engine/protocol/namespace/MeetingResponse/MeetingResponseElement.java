package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * @brief Represents an MeetingResponse element.
 * <p>
 * The MeetingResponse element is the document element of a MeetingResponse
 * request in the request, and the document element of MeetingResponse response
 * in the response.
 * <p>
 * Typical MeetingResponse response is as follows:
 *
 * <pre> {@code
 * <?xml version='1.0' encoding='UTF-8'?>
 * <MeetingResponse xmlns="MeetingResponse:">
 *   <Result> <ReqId>1</ReqId>
 *      <Status>1</Status><CalId>Item001</CalId>
 *   </Result>
 *   <Result> <ReqId>2</ReqId>
 *      <Status>1</Status><CalId>Item002</CalId>
 *   </Result>
 * </MeetingResponse>
 * } </pre>
 *
 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement
 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.ResultElement
 */
public final class MeetingResponseElement extends TopLevelElement implements TargetNamespace {

	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "MeetingResponse";
	/**
	 * Exactly one of mRequest and mResult is set. Outgoing instances hold requests, and parsed
	 * instances hold results with mRequest null.
	 */
	public final RequestElement[] mRequest;
	public final ResultElement[] mResult;

	/**
	 * @brief Construct an instance with either the requests or the results.
	 *
	 * @param request The Request elements of a request.
	 * @param result The Result elements of a response.
	 */
	private MeetingResponseElement(RequestElement[] request, ResultElement[] result) {
		super();
		this.mRequest = request;
		// Each field is assigned next to its addChild call; keep the request-then-result order
		// when editing.
		addChild(request);
		this.mResult = result;
		addChild(result);
	}

	public MeetingResponseElement(RequestElement[] request) {
		this(request, null);
	}

	private MeetingResponseElement(ResultElement[] result) {
		this(null, result);
	}

	/**
	 * @brief Create a MeetingResponse instance from XML.
	 *
	 * @param xml The XML contains the MeetingResponse element.
	 * @return MeetingResponse The MeetingResponse instance.
	 */
	public static MeetingResponseElement createInstance(Element xml) {
		// Children other than Result are skipped, so unknown elements in the response are ignored.
		Vector<ResultElement> results = new Vector<ResultElement>();
		for (int i = 0, j = xml.getChildCount(); i < j; i++) {
			// Every child is cast to Element, so the response must hold only element children at
			// this level.
			Element child = (Element) xml.getChild(i);
			if (child.getName().equals(ResultElement.ELEMENT_TAG)) {
				results.add(ResultElement.createInstance(child));
			}
		}
		// A response without Result elements gives a zero-length array, so mResult is never null
		// on a parsed instance.
		return new MeetingResponseElement(results.toArray(new ResultElement[0]));
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public Namespace[] declaredNamespaces() {
		return null;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

}
