/*
 * Maps the numeric Status codes of the ResolveRecipients namespace to described enumeration
 * values. Codes 1 to 9 have shared constants, each paired with a text explaining the outcome.
 * Parsing goes from an element's text through getInstance(String) to getInstance(int), which
 * returns the matching constant. Any other code is logged and wrapped in a fresh instance with a
 * generic description.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends EnumerationElement implements TargetNamespace
{
  public static final String ELEMENT_TAG = "Status";

  /**
   * The constants are built once when the class loads and reused by every parse, so a known code
   * can be compared against them by reference.
   */
  public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
  public static final StatusElement LIST_SUGGESTIONS = new StatusElement(2, "The recipient was found to be "
    + "ambiguous. The returned list of recipients are "
    + "suggestions. No certificate nodes were returned.");
  public static final StatusElement PARTIAL_LIST_SUGGESTIONS = new StatusElement(3, "The recipient was found to be "
    + "ambiguous. The returned list is a partial list of suggestions. "
    + "The total count of recipients can be obtained from the RecipientCount element. No certificate nodes were returned.");
  public static final StatusElement NOT_RESOLVED = new StatusElement(4, "The recipient did not resolve to any " + "contact or GAL entry.");
  public static final StatusElement PROTOCOL_ERROR = new StatusElement(5, "Protocol error. Either an invalid " + "parameter was specified or the range exceeded limits.");
  public static final StatusElement SERVER_ERROR = new StatusElement(6, "An error on the server occurred. The " + "client should retry.");
  public static final StatusElement INVALID_CERTIFICATE = new StatusElement(7, "The recipient does not have a valid S/MIME "
    + "certificate. No certificates were returned.");
  public static final StatusElement CERTIFICATE_LIMIT_REACHED = new StatusElement(8, "The global certificate limit was reached and"
    + " the recipient's certificate could not be returned. "
    + "The count of certificates not returned can be " + "obtained from the CertificateCount element.");
  public static final StatusElement DISTRIBUTION_LIST_FAILURE = new StatusElement(9, "Expansion or enumeration of certificates for "
    + "the members of the distribution list "
    + "failed. The distribution list may have "
    + "membership over the limit that is set on " + "the server.");

  private StatusElement(final int value, final String desc)
  {
    super(value, desc);
  }

  private StatusElement(final String value, final String desc)
  {
    this(Integer.parseInt(value), desc);
  }

  /**
   * Unknown codes still yield a usable status instead of an exception. For example, 12 logs
   * "Unknown Status: 12" and returns a new object with value 12 and the text "Global error
   * status.", which is none of the constants by reference.
   */
  private static StatusElement getInstance(final int value)
  {
    switch (value)
    {
      case 1:
        return SUCCESS;
      case 2:
        return LIST_SUGGESTIONS;
      case 3:
        return PARTIAL_LIST_SUGGESTIONS;
      case 4:
        return NOT_RESOLVED;
      case 5:
        return PROTOCOL_ERROR;
      case 6:
        return SERVER_ERROR;
      case 7:
        return INVALID_CERTIFICATE;
      case 8:
        return CERTIFICATE_LIMIT_REACHED;
      case 9:
        return DISTRIBUTION_LIST_FAILURE;
    }

    System.err.println("Unknown " + ELEMENT_TAG + ": " + value);
    return new StatusElement(value, "Global error status.");
  }

  /**
   * The text must be a decimal integer, or else Integer.parseInt throws NumberFormatException,
   * which this class does not catch.
   */
  static StatusElement getInstance(final String value)
  {
    return getInstance(Integer.parseInt(value));
  }

  public static StatusElement createInstance(final Element element)
  {
    // The first child of the element is taken as the status text, and an element without children
    // passes an empty string on to getInstance.
    return getInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
  }

  @Override
  public Namespace targetNamespace()
  {
    return TARGET_NAMESPACE;
  }

  @Override
  public String tagName()
  {
    return ELEMENT_TAG;
  }
}
