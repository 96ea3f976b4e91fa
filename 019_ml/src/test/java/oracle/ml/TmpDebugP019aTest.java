package oracle.ml;
import java.sql.*;
import oracle.jdbc.datasource.impl.OracleDataSource;
import org.junit.jupiter.api.Test;
class TmpDebugP019aTest {
  @Test void t() throws Exception {
    System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:oracle:thin:@//localhost:1521/DBG"); ds.setUser("ADMIN"); ds.setPassword("admin");
    try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
      s.execute("CREATE USER IF NOT EXISTS HR PASSWORD 'hr'"); s.execute("CREATE SCHEMA IF NOT EXISTS HR AUTHORIZATION HR");
    }
    DataSourceDatabaseServices dbs = new DataSourceDatabaseServices(ds, null);
    try (Connection u = ds.getConnection("hr", "hr")) { System.out.println("auth ok " + u.getSchema()); } catch (Exception e) { System.out.println("auth " + e); }
    try (Connection c = dbs.getConnection("hr", null)) {
      try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT SYS_CONTEXT('USERENV', 'CURRENT_SCHEMA') FROM DUAL")) { rs.next(); System.out.println("schema " + rs.getString(1)); } catch (Exception e) { System.out.println("sysctx " + e); }
      try { System.out.println("dba " + new oracle.ml.generic.GrantManager(c).isDBA()); } catch (Exception e) { System.out.println("isDBA " + e); }
      System.out.println(c.getMetaData().getDatabaseProductVersion());
    }
  }
}
