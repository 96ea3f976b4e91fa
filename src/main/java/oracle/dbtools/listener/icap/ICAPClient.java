package oracle.dbtools.listener.icap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends a file to a virus scanner over ICAP (RFC 3507): the file is the body of a response given
 * to the scanner's {@code respmod} service. The scanner answers 204 when it leaves the file as it
 * is (clean) and 200 with a replaced response when it found the file infected.
 */
public class ICAPClient {
  /**
   * Used both as the connect timeout and as the read timeout for each reply, so a silent scanner
   * fails after 30 seconds.
   */
  private static final int TIMEOUT_MILLIS = 30_000;

  private final String host;
  private final int port;
  private final boolean secure;

  /**
   * @param host the scanner's host
   * @param port the scanner's port
   * @param secure whether the connection uses TLS
   */
  public ICAPClient(final String host, final int port, final boolean secure) {
    this.host = host;
    this.port = port;
    this.secure = secure;
  }

  /**
   * Scan a file
   * @param name the file's name
   * @param content the file
   * @throws InfectedFileException if the scanner found the file infected
   * @throws UnavailableException if the scanner cannot be reached or gave another answer
   */
  public void scan(final String name, final byte[] content) throws InfectedFileException, UnavailableException {
    final String httpHeader = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
        + content.length + "\r\n\r\n";
    // res-body is the byte offset of the body after the HTTP header. For a 1234-byte file the
    // header is 17 + 40 + 22 + 2 = 81 bytes, so res-body=81.
    final String icapHeader = "RESPMOD icap://" + host + ":" + port + "/respmod ICAP/1.0\r\n"
        + "Host: " + host + "\r\n"
        + "Allow: 204\r\n"
        + "Encapsulated: res-hdr=0, res-body=" + httpHeader.getBytes(StandardCharsets.US_ASCII).length + "\r\n\r\n";
    final String status;
    final StringBuilder headers = new StringBuilder();
    try (Socket socket = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket()) {
      if (socket instanceof SSLSocket) {
        final SSLParameters params = ((SSLSocket) socket).getSSLParameters();
        // Set before connecting so the TLS handshake also checks that the certificate names host.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(params);
      }
      socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
      socket.setSoTimeout(TIMEOUT_MILLIS);
      final OutputStream out = socket.getOutputStream();
      // The body goes as a single chunk led by its size in hex, e.g. 1234 bytes gives "4d2".
      out.write((icapHeader + httpHeader + Integer.toHexString(content.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
      out.write(content);
      // Ends the chunk, then sends the zero-length chunk that marks the end of the body.
      out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      out.flush();
      // ISO-8859-1 maps every byte to a character, so no reply byte can fail to decode.
      final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      status = in.readLine();
      // The ICAP headers end at the first empty line. They are joined with "; " for the infection
      // message.
      for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
        headers.append(line).append("; ");
      }
    } catch (IOException e) {
      throw new UnavailableException("The virus scanner " + host + ":" + port + " cannot be reached", e);
    }
    // Gives at most three parts, e.g. "ICAP/1.0 204 No Content". A closed connection gives a null
    // status and ends in UnavailableException.
    final String[] parts = status == null ? new String[0] : status.split(" ", 3);
    if (parts.length >= 2 && parts[0].startsWith("ICAP/") && "204".equals(parts[1])) {
      return;
    }
    if (parts.length >= 2 && parts[0].startsWith("ICAP/") && "200".equals(parts[1])) {
      throw new InfectedFileException("The virus scanner found " + name + " infected: " + headers);
    }
    throw new UnavailableException("The virus scanner " + host + ":" + port + " answered: " + status, null);
  }
}
