package oracle.dbtools.baas;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

public class BAAS {
	private static String sqlFailureMetadata(SQLException e) {
		return "SQLState=%s, vendorCode=%d".formatted(e.getSQLState(), e.getErrorCode());
	}

    /**
     * Manages the current BaaS project targeted by a particular REST call.
     */
    public static class Project {
        public static final String REQUEST_ATTRIBUTE = Project.class.getName();

        private final Connection conn;
        private final Log log;
        private final JsonObject projectInfo;

        public Project(Connection conn, Log log, String projectId) {
            this.conn = conn;
            this.log = log;
            this.projectInfo = init(projectId);
        }

        private JsonObject init(String projectId) {
            JsonObject response = null;
            try (var stmt = this.conn.prepareCall(buildPLSQLBlock())) {
                stmt.setString(1, projectId);
                stmt.registerOutParameter(2, java.sql.Types.INTEGER);  // STATUS
                stmt.registerOutParameter(3, java.sql.Types.CHAR);     // P_RESPONSE
                stmt.execute();

                int result = stmt.getInt(2);
                if (result != 200) {
                    log.warning("Project lookup failed: status=" + result);
                    return null;
                }
                
                response = Json.createReader(new StringReader(stmt.getString(3))).readObject();
            } catch (SQLException e) {
                log.warning("Project lookup failed: " + sqlFailureMetadata(e));
            }
            return response;
        }

        /**
         * Whether the current user has access to the project.
         * 
         * @return If the project is valid and accessible.
         */
        public boolean checkAccess() {
            return this.projectInfo != null;
        }

        /**
         * Get the {@link Project} instance stored as an attribute of a {@link HttpServletRequest}.
         * 
         * @param request
         * @return The {@link Project} object stored in the request, or {@code null} if none exists
         */
        public static Project from(HttpServletRequest request) {
            Object project = request.getAttribute(REQUEST_ATTRIBUTE);
            if (project instanceof Project) {
                return (Project) project;
            } else {
                return null;
            }
        }
		
		public JsonObject getIDCSApp()
		{
			JsonObject res = null;
			String sqlString = "SELECT BAASSYS.DBMS_BAAS.GET_IDCS_SDK_ENTRY(?) from dual";
			String jsonString = null;
			String projectId = this.getProjectId();
			try (PreparedStatement statement = this.conn.prepareStatement(sqlString)) {
				statement.setString(1, projectId);
				try (ResultSet results = statement.executeQuery()) {
					if (results.next()) jsonString = results.getString(1);
				}
			} catch (SQLException e) {
				this.log.severe("Error fetching IDCS app: " + sqlFailureMetadata(e));
			}
			if (jsonString == null) return null;
			// retrieve IDCS integration parameters
			JsonObject r_data = null;
			 try (JsonReader jsonReader = Json.createReader(new StringReader(jsonString))) {
    				r_data = jsonReader.readObject();
			}
			String domainURL = r_data.getString("domain_url");
			String clientID = r_data.getString("clientId");
			String clientSecret = r_data.getString("clientSecret");
			String selfRegistrationProfile = r_data.getString("selfRegistrationProfile");
					this.log.fine("getIDCSApp: IDCS SDK configuration loaded for project.");
			res = 	Json.createObjectBuilder()
						.add("domainURL", domainURL)
						.add("clientID", clientID)
						.add("clientSecret", clientSecret)
						.add("selfRegistrationProfile", selfRegistrationProfile)
						.build();
			return res;
		}

        public String getProjectId() { return this.projectInfo.getString("project_id"); }
        public JsonObject getProjectInfo() { return this.projectInfo; }
		public String getAuthId() { return this.projectInfo.getString("auth_id"); }
		public String getAuthType() { return this.projectInfo.getString("auth_type"); }
		public String getObjsId() { return this.projectInfo.getString("objs_id"); }
		public String getObjsType() { return this.projectInfo.getString("objs_type"); }
		public JsonObject getObjectStore(){

            try (CallableStatement stmt = this.conn.prepareCall(getObjectStorePLSQL())) {
                stmt.setString(1, this.getProjectId());
                stmt.registerOutParameter(2, java.sql.Types.INTEGER);   // status
                stmt.registerOutParameter(3, java.sql.Types.CHAR);      // JSON text (output)  
                stmt.execute();
                int status = stmt.getInt(2);
                if(status != 200){
                    log.severe("Error fetching ObjectStore details: status=" + status);
                    return null;
                }
			    return Json.createReader(new StringReader(stmt.getString(3))).readObject();
            } catch (SQLException e) {
                log.severe("Error fetching ObjectStore details: " + sqlFailureMetadata(e));
                return null;
            }
        }
		public Connection getConnection() { return this.conn; }
        public boolean validApiKey(String apiKey) {

            String sqlString = " select active from baas_application_metadata where project_id = ? and app_id = ?";
            try (PreparedStatement statement = this.conn.prepareStatement(sqlString)) {
                statement.setString(1, this.getProjectId());
                statement.setString(2, apiKey);
                try (ResultSet results = statement.executeQuery()) {
                    return results.next() && results.getInt(1) == 1;
                }
            }catch(SQLException e){
                this.log.severe("Error validating API key: " + sqlFailureMetadata(e));
                return false;
            }
        }

        public boolean validApiKey(String apiKey, String requestedApiVersion) {
            Integer requestedVersion = requestedApiVersionNumber(requestedApiVersion);
            if (requestedVersion == null) {
                return validApiKey(apiKey);
            }

            String sqlString = " select active, version from baas_application_metadata where project_id = ? and app_id = ?";
            try (PreparedStatement statement = this.conn.prepareStatement(sqlString)) {
                statement.setString(1, this.getProjectId());
                statement.setString(2, apiKey);
                try (ResultSet results = statement.executeQuery()) {
                    if (!results.next() || results.getInt(1) != 1) {
                        return false;
                    }
                    return results.getInt(2) == requestedVersion;
                }
            } catch (SQLException e) {
                this.log.severe("Error validating API key: " + sqlFailureMetadata(e));
                return false;
            }
        }

        public PLSQLResponse generateOnPremToken(JsonObject authInfo, String scope, Integer ttls) {
            try (CallableStatement statement = conn.prepareCall(GENERATE_TOKEN_PLSQL)) {
                statement.setString(1, authInfo.toString());
                statement.setString(2, scope);
                statement.setInt(3, ttls);
                statement.registerOutParameter(4, java.sql.Types.INTEGER);
                statement.registerOutParameter(5, java.sql.Types.CHAR);
                statement.execute();
                Integer status = statement.getInt(4);
                String jsonResponse = statement.getString(5);
                return new PLSQLResponse(status, Json.createReader(new StringReader(jsonResponse)).readObject());
            } catch (SQLException e) {

                this.log.warning("BaaS auth operation failed: operation=GENERATE, " + sqlFailureMetadata(e));
                return null;
            }
        }

        private static String GENERATE_TOKEN_PLSQL = new StringBuilder()
            .append("DECLARE ")
            .append("    auth_obj      json_object_t := json_object_t.parse(?); ")
            .append("    response_obj  json_object_t; ")
            .append("    status_num    NUMBER; ")
            .append("BEGIN ")
            .append("    BAASSYS.DBMS_BAAS.OBAAS_GENERATE_TOKEN( ")
            .append("        PROJECT_ID     => SYS_CONTEXT('BAAS_PROJECT_CTX', 'project_id'), ")
            .append("        AUTH           => auth_obj, ")
            .append("        SCOPE          => ?, ")
            .append("        TTL_IN_SEC     => ?, ")
            .append("        P_RESPONSE     => response_obj, ")
            .append("        STATUS         => status_num ")
            .append("    ); ")
            .append("    ? := status_num; ")
            .append("    ? := response_obj.stringify; ")
            .append("END; ").toString();

        private static String buildPLSQLBlock() {
            final StringBuilder sb = new StringBuilder();
            sb.append("declare\n");
            sb.append("  l_response   json_object_t := new json_object_t();\n");
            sb.append("  ret          number;\n");
            sb.append("begin\n");
            sb.append("  if(not BAASSYS.DBMS_BAAS.CHECK_PROJECT_ACCESS(?)) then\n");
            sb.append("     ret := BAASSYS.DBMS_BAAS.BAAS_NOT_FOUND;\n");
            sb.append("     l_response.put('error', 'Project Not Found');\n");
            sb.append("  else\n");
            sb.append("     ret := BAASSYS.DBMS_BAAS.BAAS_OK;\n");
            sb.append("     l_response.put('project_id', sys_context('BAAS_PROJECT_CTX', 'project_id'));\n");
            sb.append("     l_response.put('objs_id', sys_context('BAAS_PROJECT_CTX', 'default_objs'));\n");
            sb.append("     l_response.put('objs_type', sys_context('BAAS_PROJECT_CTX', 'def_objs_type'));\n");
            sb.append("     l_response.put('auth_id', sys_context('BAAS_PROJECT_CTX', 'default_auth'));\n");
            sb.append("     l_response.put('auth_type', sys_context('BAAS_PROJECT_CTX', 'def_auth_type'));\n");
            sb.append("     l_response.put('project_name', sys_context('BAAS_PROJECT_CTX', 'project_name'));\n");
            sb.append("     l_response.put('project_tag', sys_context('BAAS_PROJECT_CTX', 'project_tag'));\n");
            sb.append("     l_response.put('project_owner', sys_context('BAAS_PROJECT_CTX', 'project_owner'));\n");
            sb.append("     l_response.put('current_role', sys_context('BAAS_PROJECT_CTX', 'current_role'));\n");
            sb.append("  end if;\n");
            sb.append("\n");
            sb.append("  ? := ret;\n");
            sb.append("\n");
            sb.append("  ? := l_response.stringify;\n");
            sb.append("end;\n");
            return sb.toString();
        }

        private static String getObjectStorePLSQL() {
            final StringBuilder sb = new StringBuilder();
            sb.append("declare\n");
            sb.append("  l_response   json_object_t := new json_object_t();\n");
            sb.append("begin\n");
            sb.append("  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_GETOBJSPROFILE(?, l_response, ?);\n");
            sb.append("  ? := l_response.stringify;\n");
            sb.append("end;\n");
            return sb.toString();
        }

        private static Integer requestedApiVersionNumber(String requestedApiVersion) {
            if ("v1".equals(requestedApiVersion)) {
                return 1;
            }
            if ("v2".equals(requestedApiVersion)) {
                return 2;
            }
            return null;
        }
    }

    public static class Response {
        private static final int BUFFER_SIZE = 65536;

        public static void sendResponse(HttpServletResponse resp, PLSQLResponse response) throws IOException {
            int status = response.getStatusCode();
            if(response.responseExists()){
                onError(resp, status, response.getResponse());
                return;
            }

            resp.setStatus(status);
        }

        public static void onError(HttpServletResponse resp, int status, String errorMsg) throws IOException {
            resp.setStatus(status);
            resp.setContentType("application/json");
            PrintWriter out = resp.getWriter();
            String safeErrorMsg = errorMsg == null ? "Internal server error" : errorMsg;
            JsonObject jsonError = Json.createObjectBuilder().add("error", safeErrorMsg).build();
            out.print(jsonError.toString());
            out.flush();
        }

        public static void onError(HttpServletResponse resp, int status, JsonObject errorObject) throws IOException {
            resp.setStatus(status);
            resp.setContentType("application/json");
            PrintWriter out = resp.getWriter();
            out.print(errorObject.toString());
            out.flush();
        }
        public static void onSuccess(HttpServletResponse resp, JsonObject result) throws IOException {
            resp.setContentType("application/json");
            PrintWriter out = resp.getWriter();
            out.print(result.toString());
            out.flush();
        }
        
        public static void onSuccess(HttpServletResponse resp, String result) throws IOException {
            resp.setContentType("application/json");
            PrintWriter out = resp.getWriter();
            out.print(result);
            out.flush();
        }

        public static void onSuccess(HttpServletResponse resp, InputStream data, Map<String, String> headers) throws IOException {
            String contentType = null;
            if (headers != null) {
                for (var header : headers.entrySet()) {
                    if (header.getKey() == null || header.getValue() == null) {
                        continue;
                    }
                    String value = header.getValue();
                    if (!isSafeHeaderValue(value)) {
                        continue;
                    }
                    String headerName = header.getKey().toLowerCase(Locale.ROOT);
                    switch (headerName) {
                        case "content-type":
                            resp.setHeader("Content-Type", value);
                            contentType = value;
                            break;
                        case "last-modified":
                            resp.setHeader("Last-Modified", value);
                            break;
                        case "etag":
                            resp.setHeader("ETag", value);
                            break;
                        case "content-md5":
                            resp.setHeader("Content-MD5", value);
                            break;
                        default:
                            break;
                    }
                }
            }
            resp.setHeader("X-Content-Type-Options", "nosniff");
            if (!canServeInline(contentType)) {
                resp.setHeader("Content-Disposition", "attachment");
                resp.setHeader("Content-Security-Policy", "sandbox");
            }
            copyTo(data, resp.getOutputStream());
        }

        private static boolean canServeInline(String contentType) {
            String mediaType = mediaType(contentType);
            if (mediaType == null) {
                return false;
            }
            return isInlineRasterImage(mediaType)
                || "application/pdf".equals(mediaType)
                || "text/plain".equals(mediaType);
        }

        private static boolean isInlineRasterImage(String mediaType) {
            return "image/png".equals(mediaType)
                || "image/jpeg".equals(mediaType)
                || "image/gif".equals(mediaType)
                || "image/webp".equals(mediaType)
                || "image/avif".equals(mediaType)
                || "image/bmp".equals(mediaType)
                || "image/x-icon".equals(mediaType);
        }

        private static String mediaType(String contentType) {
            if (contentType == null) {
                return null;
            }
            int parametersStart = contentType.indexOf(';');
            String mediaType = (parametersStart >= 0 ? contentType.substring(0, parametersStart) : contentType)
                .trim()
                .toLowerCase(Locale.ROOT);
            return mediaType.isEmpty() ? null : mediaType;
        }

        private static boolean isSafeHeaderValue(String value) {
            return value.indexOf('\r') < 0 && value.indexOf('\n') < 0 && value.indexOf('\u0000') < 0;
        }
        
        private static void copyTo(InputStream in, OutputStream out) throws IOException {
            try (ReadableByteChannel inChannel = Channels.newChannel(in);
                WritableByteChannel outChannel = Channels.newChannel(out)) {
                ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
                while (inChannel.read(buffer) != -1) {
                    buffer.flip();
                    while (buffer.hasRemaining()) {
                        outChannel.write(buffer);
                    }
                    buffer.clear();
                }
                buffer.flip();
                while (buffer.hasRemaining()) {
                    outChannel.write(buffer);
                }
            }
        }
    }

    public static class Request {
        private static final int REQUEST_BODY_BUFFER_SIZE = 8192;

        public static class BodyTooLargeException extends Exception {
            public BodyTooLargeException() {
                super("Payload Too Large");
            }
        }

        public static JsonObject readBody(InputStream requestBody) {
            JsonReader jsonReader = Json.createReader(requestBody);
            return jsonReader.readObject();
        }

        public static JsonObject safeReadBody(HttpServletRequest request, int maxBodyBytes)
                throws IOException, BodyTooLargeException {
            return readBody(new ByteArrayInputStream(readBodyBytes(request, maxBodyBytes)));
        }

        public static byte[] readBodyBytes(HttpServletRequest request, int maxBodyBytes)
                throws IOException, BodyTooLargeException {
            long contentLength = request.getContentLengthLong();
            if (contentLength > maxBodyBytes) {
                throw new BodyTooLargeException();
            }
            return readBodyBytes(request.getInputStream(), maxBodyBytes);
        }

        public static byte[] readBodyBytes(InputStream requestBody, int maxBodyBytes)
                throws IOException, BodyTooLargeException {
            if (maxBodyBytes < 1) {
                throw new IllegalArgumentException("maxBodyBytes must be greater than zero");
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[REQUEST_BODY_BUFFER_SIZE];
            long totalBytes = 0;
            int bytesRead;
            while ((bytesRead = requestBody.read(buffer)) != -1) {
                if (totalBytes > maxBodyBytes - bytesRead) {
                    throw new BodyTooLargeException();
                }
                output.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            return output.toByteArray();
        }

        public static boolean checkBody(JsonObject data, String... parameters) {
            for (String parameter : parameters) {
                if (!data.containsKey(parameter)) return false;
            }
            return true;
        }

        public static InputStream getAuthIfValid(Connection conn, Log log, HttpServletRequest request) throws Exception {
            return getAuthIfValid(conn, log, request, null);
        }

        public static InputStream getAuthIfValid(Connection conn, Log log, HttpServletRequest request, String scope) throws Exception {
            String authenticated_user = request.getRemoteUser();
            String jwt = request.getHeader("Authorization"); // returns null if missing

            StringBuilder plsqlBlock = new StringBuilder();
            plsqlBlock.append(" declare ");
            plsqlBlock.append("   auth    json_object_t; ");
            plsqlBlock.append("   result  pls_integer; ");
            plsqlBlock.append("   auth_t  clob := NULL; ");
            plsqlBlock.append(" begin ");
            if (scope != null) {
                plsqlBlock.append("   result := BAASSYS.DBMS_BAAS.IS_VALID_CLIENT_REQUEST(?, ?, auth, ?); ");
            } else {
                plsqlBlock.append("   result := BAASSYS.DBMS_BAAS.IS_VALID_CLIENT_REQUEST(?, ?, auth); ");
            }
            plsqlBlock.append("   if (auth is not null) then ");
            plsqlBlock.append("       auth_t := auth.to_Clob;");
            plsqlBlock.append("   end if; ");
            plsqlBlock.append("   ? := auth_t; "); // OUT CLOB parameter or NULL if auth is null
            plsqlBlock.append("   ? := result; "); // OUT INTEGER parameter
            plsqlBlock.append(" end; ");

            try (var stmt = conn.prepareCall(plsqlBlock.toString())) {

                stmt.setString(1, jwt);
                stmt.setString(2, authenticated_user);

                if (scope != null) {
                    stmt.setString(3, scope);
                    stmt.registerOutParameter(4, oracle.jdbc.OracleTypes.CLOB); // P_AUTH
                    stmt.registerOutParameter(5, java.sql.Types.INTEGER);       // P_RESULT
                } else {
                    stmt.registerOutParameter(3, oracle.jdbc.OracleTypes.CLOB); // P_AUTH
                    stmt.registerOutParameter(4, java.sql.Types.INTEGER);       // P_RESULT
                }

                stmt.execute();

                Clob auth_t = null;
                Integer status = null;

                if (scope != null) {
                    auth_t = stmt.getClob(4);
                    status = stmt.getInt(5);
                } else {
                    auth_t = stmt.getClob(3);
                    status = stmt.getInt(4);
                }

                if (status != 200) {
                    throw new Exception("Error: Invalid token provided");
                }
				if(auth_t == null) return null; // CLOB is NULL
                // Copy the CLOB contents into memory before the statement is closed.
                return new ByteArrayInputStream(auth_t.getSubString(1, (int) auth_t.length()).getBytes(StandardCharsets.UTF_8));
            } catch (SQLException e) {
                log.warning("Error validating auth for request: " + sqlFailureMetadata(e));
                throw new Exception("Invalid authorization token");
            }
        }

        public enum ObjectStoreOpType{
            
            BAAS_READ_RULE(0),
            BAAS_WRITE_RULE(1),
            BAAS_LIST_RULE(2),
            BAAS_GET_RULE(3),
            BAAS_CREATE_RULE(4),
            BAAS_UPDATE_RULE(5),
            BAAS_DELETE_RULE(6);
            
            private final int value;
            ObjectStoreOpType(int value) {
                this.value = value;
            }
            public int getValue() {
                return value;
            }
        }
        
        public static boolean applySecurityRuleForOCI(Connection conn, Log log, String objectPath, InputStream authStream, ObjectStoreOpType opType,JsonObject requestMetadata, JsonArray resourceMetadata) {
            Boolean allowedbySecRule = true;
            String reqMeta = (requestMetadata == null) ? null : requestMetadata.toString();
            String resMeta = (resourceMetadata == null) ? null : resourceMetadata.toString();

            StringBuilder plsqlBlock = new StringBuilder();
            plsqlBlock.append(" declare \n");
            plsqlBlock.append("   auth    json_object_t := NULL; \n");
            plsqlBlock.append("   req     json_object_t := NULL; \n");
            plsqlBlock.append("   res     json_array_t := NULL; \n");
            plsqlBlock.append("   result  pls_integer; \n");
            // The inputs are bound as JSON text and parsed in PL/SQL.
            plsqlBlock.append("   auth_t  clob := ?; \n"); // IN CLOB parameter (auth) or NULL
            plsqlBlock.append("   req_t   clob := ?; \n"); // IN CLOB parameter (req_meta) or NULL
            plsqlBlock.append("   res_t   clob := ?; \n"); // IN CLOB parameter (res_meta) or NULL
            plsqlBlock.append("   l_resp  json_object_t; \n");
            plsqlBlock.append("   l_proj  varchar2(100) := SYS_CONTEXT('BAAS_PROJECT_CTX', 'project_id'); \n");
            plsqlBlock.append(" begin \n");
            // convert clobs to JSON objects
            plsqlBlock.append("     if (auth_t is not NULL) then \n");
            plsqlBlock.append("         auth := JSON_OBJECT_T(auth_t); \n");
            plsqlBlock.append("     end if; \n");
            plsqlBlock.append("     if (req_t is not NULL) then \n");
            plsqlBlock.append("         req := JSON_OBJECT_T(req_t); \n"); 
            plsqlBlock.append("     end if; \n");
            plsqlBlock.append("     if (res_t is not NULL) then \n");
            plsqlBlock.append("         res := JSON_ARRAY_T(res_t); \n");
            plsqlBlock.append("     end if; \n");
            // call the procedure
            plsqlBlock.append("     BAASSYS.DBMS_BAAS.OBAAS_SECRULE_OCIOBJS(l_proj, ?, auth, req, res, ?, result, l_resp); \n");
            plsqlBlock.append("     ? := result; \n"); // OUT INTEGER parameter
            plsqlBlock.append("     if(result <> BAASSYS.DBMS_BAAS.BAAS_OK) then \n");
            plsqlBlock.append("         ? := l_resp.stringify; \n");        
            plsqlBlock.append("     end if; \n");
            plsqlBlock.append(" end; \n");

            try (var stmt = conn.prepareCall(plsqlBlock.toString())) {
                stmt.setCharacterStream(1, authStream == null ? null : new InputStreamReader(authStream, StandardCharsets.UTF_8));
                stmt.setString(2, reqMeta); 
                stmt.setString(3, resMeta); 
                stmt.setString(4, objectPath);
                stmt.setInt(5, opType.getValue());
                stmt.registerOutParameter(6, java.sql.Types.INTEGER);
                stmt.registerOutParameter(7, java.sql.Types.CHAR);
                stmt.execute();

                Integer status = stmt.getInt(6);
                
                
                if(status != 200){
                    log.info("OCI ObjectStore security rule failed: status=" + status);
					allowedbySecRule = false;
                }
            } catch (SQLException e) {
                log.warning("Error checking security rule for OCI ObjectStore: " + sqlFailureMetadata(e));
				allowedbySecRule = false;
            }
            return allowedbySecRule;
        }

    }

    
}
