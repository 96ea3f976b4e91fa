package oracle.dbtools.email;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Wraps the BAASSYS.DBMS_BAAS email procedures for one project and one request type; each call
 * borrows the project's connection and closes only its statement.
 */
public class EmailHelper {
	
	private final BAAS.Project project; 
	private final String requestType;
	private final Log log;
	
	public EmailHelper(BAAS.Project project, String requestType, Log log) {
		this.project = project;
		this.requestType = requestType;
		this.log = log;
	}
		
	/**
	 * This generates a code and the resultant URL.
	 * 
	 * @param requestURL to include in URL generated.
	 * @param email user's email address.
	 * @return String having URL
	 */
	public String getUrl(String requestURL, String email) {
		// Stays empty when the request type is neither "verifyemail" nor "resetpwd", or when any
		// step fails, so callers must treat "" as failure.
		String url = "";
		
		Connection conn = project.getConnection();
		try (CallableStatement stmt = conn.prepareCall(getCodeConnectionStatement())) {
			String projectId = project.getProjectId();
			String code;
			stmt.setString(1, projectId);
			stmt.setString(2, email);
			stmt.setString(3, requestType);
			// Parameter 4 is bound to "? := res" and 5 to "? := code", following the order of the
			// placeholders in the block, so reordering either side swaps the values.
			stmt.registerOutParameter(4, java.sql.Types.CHAR);// registers output parameter res(return string)
			stmt.registerOutParameter(5, java.sql.Types.CHAR);// registers output parameter code
			log.fine("requesttype " + requestType);
			stmt.execute();// executes the plsql block
			code = stmt.getString(5); // getting code
			// The block compares code with "= NULL", which is never true in PL/SQL, so a failed
			// create shows up here only as a null or empty code.
			if(code == null || code.equals("")) {
				throw new IllegalArgumentException(EmailMessages.CODE_GENERATION_FAILED);
			}	
			// final url generation
			if (requestType.equals("verifyemail")) {
				// The code is appended without URL encoding, so it must come back from the
				// database already safe to place in a query string.
				url = requestURL + "/verifycode?code=" + code + "&requesttype=" + requestType;
			} else if (requestType.equals("resetpwd")) {
				url = requestURL + "/resetpwd?code=" + code + "&requesttype=" + requestType;
			}
		} catch (SQLException | IllegalArgumentException e) { // catching SQL and code generation exceptions
			log.warning("Failed to create URL for Email Template");
		}
		return url;
	}
	
	/**
	 * This sends the verification email using PL/SQL api.
	 * 
	 * @param url to put in the email's link.
	 * @param email user's email address.
	 * @return integer based on status of return from api 
	 * @throws EmailOpException 
	 */
	public int sendEmail(String url, String email) throws EmailOpException {

		Connection conn = project.getConnection();
		try (CallableStatement stmt = conn.prepareCall(sendEmailConnectionStatement())) {
			String projectId = project.getProjectId();

			// The placeholder is matched literally, including "<a href=" and the missing quotes,
			// so editing the template's anchor tag stops the link from being filled in.
			String emailTemplate = EMAIL_TEMPLATE.replace("<a href={{verification_url}}>","<a href=\"" + url + "\">");
			
			// Uses the platform default charset, while the template declares UTF-8, so the two
			// must agree on the host.
			byte[] blobData = emailTemplate.getBytes();// converting string to blob
			ByteArrayInputStream bais = new ByteArrayInputStream(blobData);
			stmt.setString(1, projectId);
			stmt.setString(2, email);
			stmt.setString(3, "VERIFY PASSWORD"); // subject
			stmt.setBlob(4, bais); // sending binary data
			// Parameter 5 is the status and 6 the serialized response, matching "? := status" and
			// then "? := p_res.stringify" in the block.
			stmt.registerOutParameter(5, java.sql.Types.NUMERIC); // status
			stmt.registerOutParameter(6, java.sql.Types.CHAR);
			stmt.execute();

			int status = stmt.getInt(5);
			log.fine("Status " + status);
			// Any status other than 200 is reported as 500 and the database status is dropped,
			// unlike verifyCode and resetPassword, which pass their status through.
			if (status != 200) {
				throw new EmailOpException(500, EmailMessages.SEND_EMAIL_FAILED);
			} // end if
		} catch (SQLException e) { // catching exceptions i.e. SQL exception
			log.warning("Failed to send email for " + requestType);
			return 0;
		}
		return 1;
	} // end send email
	
	/** Verifies code that is stored in db
	 * @param code generated for a specific email address.
	 * @return Json Object.
	 * @throws EmailOpException 
	 */
	public JsonObject verifyCode(String code) throws EmailOpException {
		
		Connection conn = project.getConnection();
		try (CallableStatement stmt = conn.prepareCall(verifyCodeConnectionStatement())) {
			String projectId = project.getProjectId();
			stmt.setString(1, projectId);
			stmt.setString(2, requestType);
			stmt.setString(3, code);
			stmt.registerOutParameter(4, java.sql.Types.NUMERIC); // status
			stmt.registerOutParameter(5, java.sql.Types.CHAR); // string
			log.fine(requestType);
			stmt.execute();
			int status = stmt.getInt(4);
			// Read before the status check, but parsed as a JSON object only when the status is
			// 200.
			String response = stmt.getString(5);
			log.fine("Verify status " + status);
			if (status != 200) {
				throw new EmailOpException(status, EmailMessages.VERIFY_CODE_FAILED);
			} // end if
			JsonObject jObject = Json.createReader(new StringReader(response)).readObject();
			return jObject;
		} catch (SQLException e) { // catching exceptions i.e. SQL exception
			log.warning("Failed to verify code");
			// Returns null on a database error, so callers must check for null as well as catch
			// EmailOpException.
			return null;
		}
	} // end verify code

	/** Resets password for a specific user.
	 * @param code generated for a specific email address.
	 * @param password the new password.
	 * @return integer based on status of return from api.
	 * @throws EmailOpException 
	 */
	public int resetPassword(String code, String password) throws EmailOpException {
		Connection conn = project.getConnection();
		try (CallableStatement stmt = conn.prepareCall(resetPwdConnectionStatement())) {
			String projectId = project.getProjectId();
			stmt.setString(1, projectId);
			stmt.setString(2, code);
			stmt.setString(3, password);
			// Output order here is the JSON text first and the status second, the reverse of the
			// verify and send blocks.
			stmt.registerOutParameter(4, java.sql.Types.CHAR); // json object
			stmt.registerOutParameter(5, java.sql.Types.NUMERIC); // status
			stmt.execute();
			int status = stmt.getInt(5);
			log.fine("resetPassword Status " + status);
			if (status != 200) {
				throw new EmailOpException(status, EmailMessages.RESET_PASSWORD_FAILED);
			} // end if
		} catch (SQLException e) { // catching exceptions i.e. SQL exception
			log.warning("Failed to reset password");
			return 0;
		}
		return 1;
	} // end reset password


	
	/** 
	 * @return connection string for generating code.
	 */
	private static String getCodeConnectionStatement() {
		// Binds in order: project id, email and request type in, then res and code out.
		StringBuilder plsqlBlock = new StringBuilder();
		plsqlBlock.append(" declare ");
		plsqlBlock.append("    project_id  varchar2(100) := ?; ");
		plsqlBlock.append("    email  varchar2(100) := ?; ");
		plsqlBlock.append("   reqtype  varchar2(100) := ?;");
		plsqlBlock.append("   code varchar2(1000); ");
		plsqlBlock.append("   res varchar2(2000) := 'noerror'; ");
		plsqlBlock.append("   p_res json_object_t; ");
		plsqlBlock.append(" begin ");
		plsqlBlock.append("   BAASSYS.DBMS_BAAS.OBAAS_CREATE_CODE(project_id,email,reqtype,code,p_res); ");
		plsqlBlock.append(" if code = NULL then ");
		plsqlBlock.append(" res := p_res.stringify;");
		plsqlBlock.append("  end if; ");
		plsqlBlock.append("   ? := res; ");
		plsqlBlock.append("   ? := code; ");
		plsqlBlock.append(" end; ");

		return plsqlBlock.toString();
	}
	
	/** 
	 * @return connection string for verifying code.
	 */
	private static String verifyCodeConnectionStatement() {
		StringBuilder plsqlBlock = new StringBuilder();
		plsqlBlock.append(" declare ");
		plsqlBlock.append("   project_id  varchar2(100) := ?;");
		plsqlBlock.append("   reqtype  varchar2(100) := ?;");
		plsqlBlock.append("   code varchar2(1000):= ?;");
		plsqlBlock.append("   status number; ");
		plsqlBlock.append("   p_res json_object_t; ");
		plsqlBlock.append(" begin ");
		plsqlBlock.append("   BAASSYS.DBMS_BAAS.OBAAS_VERIFY_CODE(project_id, reqtype,code,status,p_res); ");
		plsqlBlock.append("   ? := status; ");
		plsqlBlock.append("   ? := p_res.stringify; ");
		plsqlBlock.append(" end; ");
		return plsqlBlock.toString();
	}

	/** 
	 * @return connection string for resetting password.
	 */
	private static String resetPwdConnectionStatement() {
		StringBuilder plsqlBlock = new StringBuilder();
		plsqlBlock.append(" declare ");
		plsqlBlock.append("   project_id varchar2(1000) := ?;");
		plsqlBlock.append("   code varchar2(1000) := ?; ");
		plsqlBlock.append("   password  varchar2(100) := ?;");
		plsqlBlock.append("   status number; ");
		plsqlBlock.append("   p_res json_object_t; ");
		plsqlBlock.append(" begin ");
		// p_res comes before status in this procedure's argument list, unlike OBAAS_VERIFY_CODE
		// and OBAAS_SEND_EMAIL.
		plsqlBlock.append("  BAASSYS.DBMS_BAAS.OBAAS_RESET_PWD(project_id,code,password,p_res,status); ");
		plsqlBlock.append("   ? := p_res.stringify; ");
		plsqlBlock.append("   ? := status; ");
		plsqlBlock.append(" end; ");
		return plsqlBlock.toString();
	}
	
	/** 
	 * @return connection string for sending email.
	 */
	private String sendEmailConnectionStatement()  {
		StringBuilder plsqlBlock = new StringBuilder();
		plsqlBlock.append(" declare ");
		plsqlBlock.append("  project_id  varchar2(100) := ?; ");
		plsqlBlock.append("  email_to  varchar2(100) := ?; ");
		plsqlBlock.append("  subject  varchar2(100) := ?;");
		plsqlBlock.append("  html  blob := ?;");
		// The auth method is fixed in the block, so it cannot be chosen per call.
		plsqlBlock.append("  auth_method  varchar2(100) := 'STARTTLS';");
		plsqlBlock.append("   status number; ");
		plsqlBlock.append("   p_res json_object_t; ");
		plsqlBlock.append(" begin ");
		plsqlBlock.append("  BAASSYS.DBMS_BAAS.OBAAS_SEND_EMAIL(project_id,email_to,subject,html,auth_method,status,p_res); ");
		plsqlBlock.append("   ? := status; ");
		plsqlBlock.append("   ? := p_res.stringify; ");
		plsqlBlock.append(" end; ");
		
		return plsqlBlock.toString();
	}

	/**
	 * sendEmail replaces the literal "<a href={{verification_url}}>" in this text, so that
	 * substring has to stay exactly as written.
	 */
	private final String EMAIL_TEMPLATE = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Email Verification</title><style>body {font-family: Arial, sans-serif;background-color: #f4f4f4;margin: 0; padding: 0;}"
			+ ".container {width: 100%;max-width: 600px;margin: 0 auto;background-color: #ffffff;"
			+ "adding: 20px;border-radius: 5px;box-shadow: 0 0 10px rgba(0, 0, 0, 0.1); } " + ".header {text-align: center;"
			+ "padding: 10px 0;border-bottom: 1px solid #e0e0e0;} .header h1 "
			+ "{margin: 0;font-size: 24px;color: #333333;} .content {padding: 20px;text-align: enter;} "
			+ ".content p {font-size: 16px;color: #666666;line-height: 1.5;} "
			+ ".content a {display: inline-block;margin-top: 20px;padding: 10px 20px;background-color: #007bff;"
			+ "color: #ffffff;text-decoration: none;border-radius: 5px;}"
			+ ".content a:hover {ackground-color: #0056b3;} "
			+ ".footer {text-align: center;padding: 10px 0;border-top: 1px solid #e0e0e0;"
			+ "font-size: 12px;color: #999999;}" + "</style></head><body>" + "<div class=\"container\">"
			+ "<div class=\"header\"><h1>Email Verification</h1></div>"
			+ "<div class=\"content\"><p>Hello,</p><p>Thank you for registering with us. Please click the button below to verify your email address:</p>"
			+ "<a href={{verification_url}}>Verify Email</a>"
			+ "<p>If you did not request this email, please ignore it.</p></div>"
			+ "<div class=\"footer\"><p>&copy; 2024 Your Company. All rights reserved.</p></div>"
			+ "</div></body></html>";
	
}
