/*
 * Finds the trusted certificate that issued a given certificate by calling a reflectively obtained
 * lookup method on an X509TrustManager and unwrapping the TrustAnchor it returns. Equality and
 * hashing use both the trust manager and the method.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.TrustRootIndex;

public final class CustomTrustRootIndex implements TrustRootIndex {
    /**
     * Takes an X509Certificate and returns a TrustAnchor; it is invoked on trustManager.
     */
    public final Method findByIssuerMethod;
    public final X509TrustManager trustManager;

    public CustomTrustRootIndex(X509TrustManager trustManager, Method findByIssuerMethod) {
        this.trustManager = trustManager;
        this.findByIssuerMethod = findByIssuerMethod;
    }

    @Override
    public final X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        try {
            Object obj = this.findByIssuerMethod.invoke(this.trustManager, cert);
            // Throws NullPointerException here if the lookup returned null, before the cast.
            obj.getClass();
            return ((TrustAnchor) obj).getTrustedCert();
        } catch (IllegalAccessException e) {
            throw new AssertionError("unable to get issues and signature", e);
        } catch (InvocationTargetException e2) {
            return null;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CustomTrustRootIndex)) {
            return false;
        }
        CustomTrustRootIndex obj = (CustomTrustRootIndex) other;
        if (trustManager.equals(obj.trustManager) && findByIssuerMethod.equals(obj.findByIssuerMethod)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // E.g. a method hash of 5 and a manager hash of 2 give 5 + 2 × 31 = 67.
        return findByIssuerMethod.hashCode() + (trustManager.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "CustomTrustRootIndex(trustManager=" + this.trustManager + ", findByIssuerAndSignatureMethod=" + this.findByIssuerMethod + ")";
    }
}
