/* packages "oracle.dbtools.extension.apex.api", "oracle.dbtools.extension.apex.command", "oracle.dbtools.extension.apex.command.completers", "oracle.dbtools.extension.apex.command.transformers", "oracle.dbtools.extension.apex.core", "oracle.dbtools.extension.apex.core.apexlang", "oracle.dbtools.extension.apex.exceptions", "oracle.dbtools.extension.apex.help", "oracle.dbtools.extension.apex.settings", "oracle.dbtools.extension.apex.utility", "oracle.dbtools.extension.apex.xml" */
open module oracle.dbtools.extension.apex {
    // Opening the module gives reflective access to all of its packages at run time. These
    // requires clauses name the modules it compiles and links against: JDBC and the SQLcl
    // platform, plus Jackson, Guava, Commons and Jakarta JSON.
    requires java.sql;
    requires oracle.dbtools.common;
    requires oracle.dbtools.common.core;
    requires oracle.dbtools.apexlang.compiler;
    requires com.oracle.database.jdbc;
    requires com.google.common;
    requires com.fasterxml.jackson.jr.ob;
    requires com.fasterxml.jackson.databind;
    requires org.apache.commons.io;
    requires org.apache.commons.text;
    requires jakarta.json;

    exports oracle.dbtools.extension.apex.command;
    exports oracle.dbtools.extension.apex.api;
    exports oracle.dbtools.extension.apex.core;
    exports oracle.dbtools.extension.apex.core.apexlang;
    exports oracle.dbtools.extension.apex.help;
    exports oracle.dbtools.extension.apex.exceptions;
    exports oracle.dbtools.extension.apex.utility;

    // Registers ApexCommand as the SQLCLService implementation, so a ServiceLoader lookup of that
    // service on the module path can find it.
    provides oracle.dbtools.extension.SQLCLService with oracle.dbtools.extension.apex.command.ApexCommand;
}
