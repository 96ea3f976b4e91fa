/*
 * Describes a named statement parameter for resource generators that also records whether its
 * value comes from a header or the URI, and converts type names to and from Java classes. The
 * default add and bind methods both key on name(), so a parameter registered on a statement
 * builder and its bound value meet under the same name. The nested Kind enum keeps two type
 * tables, one in upper-case database spelling and one in mixed-case XML spelling. Its static
 * helpers translate a type name from either spelling into the other through one shared reverse
 * lookup.
 */
package oracle.dbtools.rest.resource.generator;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.modules.ResourceParameter;
import oracle.dbtools.rest.script.model.substitution.Identifier;
import oracle.dbtools.rest.script.model.substitution.Password;

public interface ResourceGeneratorParameter extends Statement.Parameter,Aliasable {
    
    /**
     * Registers this parameter on the builder under its own name and returns that same builder, so
     * calls can be chained.
     */
    default Statement.Builder add(Statement.Builder statementBuilder) {
        statementBuilder.parameter(name(), this);
        return statementBuilder;
    }

    /**
     * Writes the value into the caller's map under name(), replacing any earlier value for that
     * name, and returns the same map.
     */
    default Map<String,Object> bind(Map<String,Object> binds, Object value) {
        binds.put(name(), value);
        return binds;
    }
    
    @Override
    DataType datatype();
    
    Kind kind();
    
    @Override
    Builder modify();
    
    @Override
    boolean defaulted();
    
    /**
     * Fluent builder whose setters are redeclared to return this Builder, so kind and aliasing can
     * be chained after the inherited setters and before build().
     */
    interface Builder extends Statement.Parameter.Builder {
        
        @Override
        Builder access(ParameterAccess access);
    
        Builder aliasing(CharSequence alias);
        
        @Override
        ResourceGeneratorParameter build();
        
        Builder kind(Kind kind);
        
        @Override
        Builder name(String name);
        
        @Override
        Builder type(Class<?> type);
        
        @Override
        Builder type(Class<?> t, Class<?> e);
        
        @Override
        Builder type(DataType datatype);
        
        @Override
        Builder defaulted(boolean defaulted);
        
    }
    
    /**
     * Where a parameter's value is taken from; when value() parses text that is not a header name,
     * the result is URI.
     */
    @SuppressWarnings("unqualified-field-access")
    enum Kind {
        HEADER, URI;
        
        /**
         * Database spelling of each supported Java type. The primitive and boxed forms share one
         * name, so a reverse lookup by name can hit either key; type() turns the result into the
         * boxed class.
         */
        private static final Map<Class<?>,String>   DATABASE_TYPES  = Immutables.maps().
                                                                        <Class<?>,String>builder().
                                                                        add(boolean.class, "BOOLEAN").
                                                                        add(Boolean.class, "BOOLEAN").
                                                                        add(Double.TYPE, "DOUBLE").
                                                                        add(Double.class, "DOUBLE").
                                                                        add(Integer.TYPE, "INT").
                                                                        add(Integer.class, "INT").
                                                                        add(Long.TYPE, "LONG").
                                                                        add(Long.class, "LONG").
                                                                        add(String.class, "STRING").
                                                                        add(Timestamp.class, "TIMESTAMP").
                                                                        add(ResultSet.class, "RESULTSET").
                                                                        build();
        /**
         * XML spelling of the same types, plus Identifier and Password. Those two have no database
         * entry, so converting them to a database name yields null.
         */
        private static final Map<Class<?>,String>   XML_TYPES       = Immutables.maps().
                                                                        <Class<?>,String>builder().
                                                                        add(boolean.class, "Boolean").
                                                                        add(Boolean.class, "Boolean").
                                                                        add(Double.TYPE, "Double").
                                                                        add(Double.class, "Double").
                                                                        add(Integer.TYPE, "Integer").
                                                                        add(Integer.class, "Integer").
                                                                        add(Long.TYPE, "Long").
                                                                        add(Long.class, "Long").
                                                                        add(String.class, "String").
                                                                        add(Timestamp.class, "Timestamp").
                                                                        add(ResultSet.class, "ResultSet").
                                                                        add(Identifier.class,"Identifier").
                                                                        add(Password.class, "Password").
                                                                        build();
        
        /**
         * Case-insensitive reverse lookup: "long" gives Long.class. An unknown name throws
         * IllegalArgumentException.
         */
        public static Class<?> databaseType(String type) {
            return type(DATABASE_TYPES,type);
        }
        
        public static String databaseTypeName(Class<?> type) {
            return DATABASE_TYPES.get(type);
        }
        
        /**
         * Translates a type name from the given type system into database spelling. For example,
         * ("integer", XML) finds Integer.class and returns "INT". An unknown XML name throws,
         * while an unknown name in any other system comes back unchanged. A known XML name with no
         * database entry, such as "Password", gives null.
         */
        public static String databaseTypeName(String typeName, ResourceParameter.TypeSystem typeSystem) {
            Class<?> type = null;
            
            switch(typeSystem) {
            case XML:
                type = xmlType(typeName);
                break;
            default:
                try {
                    type = databaseType(typeName);
                }
                catch(IllegalArgumentException e) {
                    return typeName;
                }
            }
            
            return databaseTypeName(type);
        }
        
        /**
         * Lower-case text form; every kind other than HEADER is written as "uri".
         */
        public static String toString(Kind kind) {
            switch(kind) {
            case HEADER:
                return "header";
            default:
                return "uri";
            }
        }
        
        /**
         * "RESPONSE" and any unrecognised text map to URI. The literal is the receiver of
         * equalsIgnoreCase, so a null text also returns URI. Only "HEADER", in any case, maps to
         * HEADER.
         */
        public static Kind value(String text) {
            if("RESPONSE".equalsIgnoreCase(text)) {
                return URI;
            }
            if("HEADER".equalsIgnoreCase(text)) {
                return HEADER;
            }
            
            return URI;
        }
        
        public static Class<?> xmlType(String type) {
            return type(XML_TYPES,type);
        }
        
        public static String xmlTypeName(Class<?> type) {
            return XML_TYPES.get(type);
        }
        
        /**
         * Mirror of databaseTypeName for XML spelling: ("LONG", a non-XML system) finds Long.class
         * and returns "Long". The same rules for unknown names apply.
         */
        public static String xmlTypeName(String typeName, ResourceParameter.TypeSystem typeSystem) {
            Class<?> type = null;
            
            switch(typeSystem) {
            case XML:
                type = xmlType(typeName);
                break;
            default:
                try {
                    type = databaseType(typeName);
                }
                catch(IllegalArgumentException e) {
                    return typeName;
                }
            }
            
            return xmlTypeName(type);
        }
        
        /**
         * Scans the entries in map order and stops at the first name that matches
         * case-insensitively. Both int and Integer map to "INT", so either key may be found.
         * Primitives are therefore swapped for their wrappers below, and callers always receive
         * the boxed class.
         */
        private static Class<?> type(Map<Class<?>,String> typeMappings, String typeName) {
            Class<?> type = null;
            for(Map.Entry<Class<?>,String> mapping : typeMappings.entrySet()) {
                if(mapping.getValue().equalsIgnoreCase(typeName)) {
                    type = mapping.getKey();
                    break;
                }
            }
            // When nothing matches, the name itself becomes the exception message. Callers with a
            // non-XML type system catch this and return the name unchanged.
            if(null == type) {
                throw new IllegalArgumentException(typeName);
            }
            if(type == Integer.TYPE) {
                type = Integer.class;
            }
            if(type == Long.TYPE) {
                type = Long.class;
            }
            if(type == Double.TYPE) {
                type = Double.class;
            }
            if(type == Boolean.TYPE) {
                type = Boolean.class;
            }
            
            return type;
        }
    }
}
