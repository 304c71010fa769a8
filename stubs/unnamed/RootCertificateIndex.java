// Stand-in for OkHttp's trust root index: finds the trusted certificate that issued a certificate.
package unnamed;

import java.security.cert.X509Certificate;

public interface RootCertificateIndex {
    X509Certificate findIssuer(X509Certificate cert);
}
