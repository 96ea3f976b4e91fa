/*
 * Imitates a SAML identity provider's POST binding for tests. POST /sso signs the configured email
 * in without any login page or credential check. The returned form has no script or submit button,
 * so a browser would not post it on its own.
 */
package oracle.dbtools.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for a SAML 2.0 identity provider (plain): its single sign-on URL takes the browser's
 * POST of an AuthnRequest and RelayState, signs the configured user in, and answers with the
 * auto-posting form that carries the signed SAMLResponse back to the AssertionConsumerServiceURL.
 * Its signing certificate is made with the JDK's keytool.
 */
public class SamlIdpStandIn extends LoopbackServer {

    public final String entityId;
    public final X509Certificate certificate;
    private final PrivateKey key;
    /** The signed-in user's email and the audience (the service provider) to assert. */
    public volatile String email = "user@example.com";
    public volatile String audience;
    /** The AssertionConsumerServiceURL of the last AuthnRequest. */
    private volatile String acs;

    public SamlIdpStandIn(String entityId) throws Exception {
        this.entityId = entityId;
        Path store = Files.createTempFile("saml-idp", ".p12");
        Files.delete(store);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=saml-idp",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit",
                "-keypass", "changeit").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        Files.delete(store);
        key = (PrivateKey) keyStore.getKey("idp", "changeit".toCharArray());
        certificate = (X509Certificate) keyStore.getCertificate("idp");
        on("POST", "/sso", (ex, m) -> {
            Map<String, String> form = formBody(ex);
            // Only the plain base64 of the POST binding is decoded. The request's signature and
            // Issuer go unchecked, whereas an identity provider would check that the request comes
            // from a known service provider.
            String response = respond(new String(Base64.getDecoder().decode(form.get("SAMLRequest")), StandardCharsets.UTF_8));
            send(ex, 200, "text/html", ("<form method=\"POST\" action=\"" + acs + "\">"
                    + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + response + "\"/>"
                    + "<input type=\"hidden\" name=\"RelayState\" value=\"" + form.get("RelayState") + "\"/></form>")
                    .getBytes(StandardCharsets.UTF_8));
        });
    }

    public String ssoUrl() {
        return origin() + "/sso";
    }

    /** The certificate as stored with the sign-in method: base64 DER. */
    public String certificateBase64() throws Exception {
        return Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    /** The base64 signed Response to one AuthnRequest. */
    public String respond(String authnRequest) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element request = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(authnRequest.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            acs = request.getAttribute("AssertionConsumerServiceURL");
            String requestId = request.getAttribute("ID");
            Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            String later = now.plusSeconds(300).toString();
            String assertionId = "_a" + UUID.randomUUID();
            // Every assertion carries the fixed given_name "Ada". Its audience comes from the
            // audience field, not from the request's Issuer. Only the Assertion is signed here,
            // never the enclosing Response.
            String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
                    + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r" + UUID.randomUUID()
                    + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + acs + "\" InResponseTo=\"" + requestId + "\">"
                    + "<saml:Issuer>" + entityId + "</saml:Issuer>"
                    + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                    + "<saml:Assertion ID=\"" + assertionId + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                    + "<saml:Issuer>" + entityId + "</saml:Issuer>"
                    + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">" + email
                    + "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                    + "<saml:SubjectConfirmationData InResponseTo=\"" + requestId + "\" Recipient=\"" + acs
                    + "\" NotOnOrAfter=\"" + later + "\"/></saml:SubjectConfirmation></saml:Subject>"
                    + "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + later + "\">"
                    + "<saml:AudienceRestriction><saml:Audience>" + audience + "</saml:Audience></saml:AudienceRestriction>"
                    + "</saml:Conditions>"
                    + "<saml:AttributeStatement><saml:Attribute Name=\"given_name\"><saml:AttributeValue>Ada</saml:AttributeValue>"
                    + "</saml:Attribute></saml:AttributeStatement>"
                    + "</saml:Assertion></samlp:Response>";
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            Element assertion = (Element) doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
            assertion.setIdAttributeNS(null, "ID", true);
            sign(assertion, assertion.getFirstChild().getNextSibling());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Enveloped RSA-SHA256 signature of the element, placed before {@code next}. */
    private void sign(Element element, Node next) throws Exception {
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        Reference reference = signatures.newReference("#" + element.getAttribute("ID"),
                signatures.newDigestMethod(DigestMethod.SHA256, null),
                List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = signatures.newSignedInfo(
                signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                signatures.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                List.of(reference));
        signatures.newXMLSignature(signedInfo, null).sign(new DOMSignContext(key, element, next));
    }
}
