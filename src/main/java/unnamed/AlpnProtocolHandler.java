/*
 * Answers calls on a dynamic proxy by method name and signature to negotiate a protocol from a
 * fixed list. It reports support, records an unsupported call and returns its protocol list. It
 * picks the first peer protocol that it also supports, or else its own first entry, and it stores
 * a protocol that the other side reports as selected. Any other method is invoked reflectively on
 * the handler itself.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AlpnProtocolHandler implements InvocationHandler {

    /**
     * Own protocol names; its first entry is the fallback choice, so the list must not be empty
     * when a select call arrives.
     */
    public final ArrayList<String> supportedProtocols;
    /**
     * Set by select or selectProtocol, or by protocolSelected or selected; null until one of them
     * runs.
     */
    public String selectedProtocol;
    public boolean unsupportedCalled;

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException,
            InvocationTargetException {
        // Proxies pass null for no-argument methods; an empty array lets the length checks below
        // work.
        if (args == null) {
            args = new Object[0];
        }
        String name = method.getName();
        Class<?> returnType = method.getReturnType();
        if (Intrinsics.areEqual(name, "supports") && Intrinsics.areEqual(boolean.class, returnType)) {
            return Boolean.TRUE;
        }
        if (Intrinsics.areEqual(name, "unsupported") && Intrinsics.areEqual(void.class, returnType)) {
            this.unsupportedCalled = true;
            return null;
        }
        boolean isProtocols = Intrinsics.areEqual(name, "protocols");
        if (isProtocols && args.length == 0) {
            return supportedProtocols;
        }
        if ((Intrinsics.areEqual(name, "selectProtocol") || Intrinsics.areEqual(name, "select"))
                && String.class.equals(returnType) && args.length == 1) {
            Object peerProtocols = args[0];
            // Peer order sets priority: peers [h2, http/1.1] with supported [http/1.1] picks
            // http/1.1.
            if (peerProtocols instanceof List) {
                List protocols = (List) peerProtocols;
                int lastIndex = protocols.size() - 1;
                if (lastIndex >= 0) {
                    int index = 0;
                    while (true) {
                        String protocol = (String) protocols.get(index);
                        if (supportedProtocols.contains(protocol)) {
                            this.selectedProtocol = protocol;
                            return protocol;
                        }
                        if (index == lastIndex) {
                            break;
                        }
                        index++;
                    }
                }
                // With no overlap, or an empty peer list, the first supported entry is chosen and
                // stored.
                return this.selectedProtocol = supportedProtocols.get(0);
            }
        }
        if (!Intrinsics.areEqual(name, "protocolSelected") && !Intrinsics.areEqual(name, "selected")
                || args.length != 1) {
            // Unmatched methods, such as toString or hashCode, run on this handler with the same
            // arguments.
            return method.invoke(this, Arrays.copyOf(args, args.length));
        }
        this.selectedProtocol = (String) args[0];
        return null;
    }

    public AlpnProtocolHandler(ArrayList<String> supportedProtocols) {
        this.supportedProtocols = supportedProtocols;
    }
}
