/*
 * Callbacks for acting on a certificate picked by its name: select it or remove it.
 */
package com.rentebex.sonyericsson.mail.smime;

public interface CertificateCmds {


    void execSelectCert(String certName);

    void execRemoveCert(String certName);

}
