/*
 * Wraps a certificate byte array as a binder stub whose identity is its contents. The constructor
 * caches an array hash, and equals and hashCode use it. dispatchTransaction answers remote calls
 * with either the bytes (wrapped in a binder) or that hash. Subclasses supply the bytes through
 * getCertificateBytes.
 */
package unnamed;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;

public abstract class CertificateData extends BinderStub implements IInterface {
   /**
    * Arrays.hashCode of the constructor's array, fixed at construction; equal contents always give
    * equal values, so equals uses it as a cheap first filter.
    */
   public final int hash;

   public CertificateData(byte[] certificateBytes) {
      super("com.google.android.gms.common.internal.ICertData");
      // An array whose length is anything other than exactly 25 is rejected; a null array fails
      // with NullPointerException on the length read.
      if (certificateBytes.length != 25) {
         throw new IllegalArgumentException();
      } else {
         this.hash = Arrays.hashCode(certificateBytes);
      }
   }

   public abstract byte[] getCertificateBytes();

   @Override
   public final boolean equals(Object other) {
      boolean isCertificateData = other instanceof CertificateData;
      try {
         if (false) {
            throw (RemoteException) null;
         }
         if (isCertificateData) {
            CertificateData otherData = (CertificateData) other;
            // Different hashes prove different contents, so only a matching hash leads to the full
            // byte comparison.
            if (otherData.hash == this.hash) {
               byte[] otherBytes = otherData.getCertificateBytes();
               // Round-trips the other certificate through a binder wrapper before comparing.
               byte[] unwrapped = (byte[]) new WrappedObjectBinder(otherBytes).wrapped;
               return Arrays.equals(this.getCertificateBytes(), unwrapped);
            }
         }
         return false;
      } catch (RemoteException e) {
         Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
         return false;
      }
   }

   @Override
   public final int hashCode() {
      return this.hash;
   }

   @Override
   public final boolean dispatchTransaction(int code, Parcel data, Parcel reply) {
      // Code 1 replies with the certificate bytes inside a WrappedObjectBinder, code 2 replies
      // with the cached hash, and any other code returns false without writing a reply.
      if (code != 1) {
         if (code != 2) {
            return false;
         } else {
            reply.writeNoException();
            reply.writeInt(this.hash);
            return true;
         }
      } else {
         byte[] certificateBytes = this.getCertificateBytes();
         WrappedObjectBinder wrapper = new WrappedObjectBinder(certificateBytes);
         reply.writeNoException();
         reply.writeStrongBinder(wrapper);
         return true;
      }
   }
}
