/*
 * Represents a send-mail reply that carries a WBXML body. The base class reads the body, and the
 * constructor turns its root into a SendMailElement. A parse failure raising EASResponseException
 * is absorbed, which leaves the element null, so getTopElement and getStatus return null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SendMailElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseSendMail2010 extends EASResponseWithWbxmlBody {

        /**
         * Shares SEND_MAIL with ResponseSendMail, so the command value alone does not tell the two
         * response types apart.
         */
        public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;
        private static final Log log = AndLogFactory.getLog(ResponseSendMail2010.class);

        private SendMailElement mSendMail;

        public ResponseSendMail2010(HttpResponse httpResponse) throws HttpResponseException,
                        WbxmlException {
                super(httpResponse);
                try {
                        mSendMail = SendMailElement.createInstance(getRootElement());
                } catch (EASResponseException e) {
                        // element stays null
                }
        }

        @Override
        public EASCommandBase.EASCommand getCommand() {

                return COMMAND;
        }

        @Override
        public SendMailElement getTopElement() {

                return mSendMail;
        }

        /**
         * Gets the parsed "Status" element.
         *
         * @return "Status" element. <code>null</code> if not parsed.
         */
        public StatusElement getStatus() {

                // Returns null both when parsing failed and when the parsed reply has no Status.
                return mSendMail != null ? mSendMail.mStatus : null;
        }

}
