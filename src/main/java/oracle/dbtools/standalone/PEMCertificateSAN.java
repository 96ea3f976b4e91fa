/*
 * Generates a self-signed certificate whose alternative names cover the given host, localhost and
 * the addresses found on this machine's network interfaces. It then rewraps the result as this
 * subtype. With a private constructor, instances come only from selfSigned.
 */
package oracle.dbtools.standalone;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A self-signed certificate whose subject alternative names are the host name, {@code localhost}
 * and the addresses of this machine's network interfaces ({@code standalone.https.san}).
 */
class PEMCertificateSAN extends PEMCertificate {
    private PEMCertificateSAN(PEMCertificate generated) {
        super(generated.certificate(), generated.key());
    }

    static PEMCertificateSAN selfSigned(String host, Duration validity, Path jettyHome, Log log) throws StandaloneException {
        // Insertion order is kept and duplicates are dropped, so a host of "localhost" appears
        // once.
        Set<String> dnsNames = new LinkedHashSet<>(List.of(host, "localhost"));
        Set<String> addresses = new LinkedHashSet<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    // Strips an IPv6 zone suffix so the value is a plain address literal. For
                    // example, "fe80::1%eth0" becomes "fe80::1".
                    addresses.add(address.getHostAddress().replaceAll("%.*$", ""));
                }
            }
        } catch (SocketException e) {
            // An enumeration failure is only logged. The certificate then carries the DNS names
            // plus any addresses gathered before the failure.
            log.warning(e);
        }
        List<GeneralName> names = new ArrayList<>();
        for (String name : dnsNames) {
            names.add(new GeneralName(GeneralName.dNSName, name));
        }
        for (String address : addresses) {
            names.add(new GeneralName(GeneralName.iPAddress, address));
        }
        log.fine("Self-signed certificate for " + dnsNames + " " + addresses);
        return new PEMCertificateSAN(PEMCertificate.selfSigned(host, validity, new GeneralNames(names.toArray(new GeneralName[0]))));
    }
}
