/*
 * Renders a column value as JSON according to the category that DataType.datatype assigns it,
 * writing through the context's JSONWriter. Scalars are written directly. A nested ResultSet
 * becomes an array with one element per row, each row passing through the context's column mapper
 * and writeItem. VECTOR values are dispatched on element type and sparsity: dense vectors become
 * plain arrays, and sparse ones become arrays of length, indices and values built by the value and
 * value_binary overloads. Any other category is written as JSON null. For hyperlinks, only text,
 * number, boolean and timestamp values yield text, matching how writeValue renders them.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.DataType;
import oracle.jdbc.OracleBfile;
import oracle.sql.VECTOR;

/**
 * JSON default writer plugin.
 * 
 * Writes column value JSON according to data type enum. Unsupported types are
 * output as JSON null value.
 */
public class JSONDefaultWriter extends JSONAbstractWriterPlugin implements JSONItemWriterPlugin {
    
    /**
     * Creates new {@code JSONDefaultWriter} instance.
     *
     * @param context JSON writer plugin context
     */
    public JSONDefaultWriter(Context context) {
        super(context);
    }

    @Override
    public boolean isSupportedValue(Object value) {
        // Only values classified as UNSUPPORTED are refused. Every other category has a branch in
        // writeValue, and any category that falls to its default branch is written as null.
        return DataType.datatype(value) != DataType.UNSUPPORTED;
    }

    @Override
    public void writeValue(Object value) throws SQLException {
        // The casts in each branch rely on this classification matching the runtime class of the
        // value.
        final DataType type = DataType.datatype(value);
        final JSONWriter json = getContext().getJSONWriter();
        switch ( type ) {
        case TEXT :
            json.value((CharSequence) value);
            break;
        case NUMBER :
            json.value((Number) value);
            break;
        case BOOLEAN :
            json.value((Boolean) value);
            break;
        case TIMESTAMP :
            json.value(Timestamps.toString((Timestamp) value));
            break;
        case ROWID :
            json.value(((RowId) value).toString());
            break;
        case READER :
            // The reader is closed after its text is streamed, even if writing fails. Read and
            // close IOExceptions are not propagated to the caller.
            try (Reader r = (Reader) value) {
                json.value(r);
            } catch ( IOException e ) {
                /* Ignore read and close errors */
            }
            break;
        case RESULT_SET :
            // The cursor is read forward to its end here and is not closed by this writer.
            write((ResultSet) value);
            break;
        case XML :
            json.value(xmlString(value));
            break;
        case BFILE :
            // Writes only the BFILE's locator fields, directory alias and file name, and never the
            // file's contents.
            writeBfileName(json, (OracleBfile) value);
            break;
        case BYTE_ARRAY :
            json.value(PrimitiveTypes.string((byte[]) value));
            break;
        case VECTOR :
        	// Sparse vectors of every listed type are written as an array whose first element is
        	// the vector length and whose second is the indices array.
        	VECTOR vector = (VECTOR) value;
        	boolean isSparse = vector.isSparse();
        	switch (vector.getType()) {
        	case VECTOR_BINARY:
        		if (isSparse) {
        			// A sparse binary vector carries only its set positions, so the output has no
        			// values element, for example [8,[0,5]].
        			value_binary(json, vector.toSparseBooleanArray());
                } else {
                	// Dense binary bytes are written unsigned through value_binary, so a byte of
                	// -1 becomes 255.
                	value_binary(json, vector.toByteArray());
                }
        		break;
	        case VECTOR_INT8:
	        	if (isSparse) {
	        		value(json, vector.toSparseByteArray());
	            } else {
	                json.value(vector.toByteArray());
	            }
	        	break;
	        case VECTOR_FLOAT32:
	        	if (isSparse) {
	        		value(json, vector.toSparseFloatArray());
	            } else {
	                json.value(vector.toFloatArray());
	            }
	        	break;
	        case VECTOR_FLOAT64:
	        	if (isSparse) {
	        		value(json, vector.toSparseDoubleArray());
	            } else {
                        json.value(vector.toDoubleArray());
    	        }
                    break;
        	default:
        		// The string form is parsed as JSON and its tokens are copied, so it is emitted as
        		// JSON structure rather than as a quoted string.
        		writeJsonSnippet(json, vector.stringValue());
        	}
            break;
        default:
            json.nullValue();
            break;
        }
    }

    /**
     * A null snippet becomes JSON null. A parse or read IOException is rethrown unchecked as
     * IllegalStateException, because the checked JSONIOException is the only exception this method
     * declares.
     */
    private void writeJsonSnippet( final JSONWriter json, final String snippet )
            throws JSONIOException {
        if ( snippet == null ) {
            json.nullValue();
        } else {
            try (JSONReader reader = JSON_STREAMS.jsonReader(snippet)) {
                while ( reader.hasNext() ) {
                    json.append(reader.next());
                }
            } catch ( IOException e ) {
                throw new IllegalStateException("Unable to write VECTOR JSON snippet.", e);
            }
        }
    }

	/**
	 * Masking with 0xFF widens each byte to 0..255, for example (byte)0x80, which is -128, becomes
	 * 128.
	 */
	public void value_binary(JSONWriter json, byte[] value) throws JSONIOException {
		if ( value == null ) {
            json.nullValue();
        } else {
		    json.startArray();
    	    for ( byte b : value ) {
    		    json.value(b & 0xFF);
     	    }
    	    json.endArray();
		}
	}
    
	/**
	 * Output shape is [length, indices, values]. For example, a length-5 vector with 2 at index 1
	 * and 7 at index 3 gives [5,[1,3],[2,7]].
	 */
	public void value(JSONWriter json, VECTOR.SparseByteArray value) throws JSONIOException {
		if ( value == null ) {
	       json.nullValue();
	    } else {
		    json.startArray();
	        json.value(value.length());
	        json.value(value.indices());
	        json.value(value.values());
	        json.endArray();
	    }
	}
	
	/**
	 * Same three-element shape, with the values written unsigned through the byte-array overload.
	 */
	public void value_binary(JSONWriter json, VECTOR.SparseByteArray value) throws JSONIOException {
		if ( value == null ) {
	       json.nullValue();
	    } else {
		    json.startArray();
	        json.value(value.length());
	        json.value(value.indices());
	        value_binary(json, value.values());
	        json.endArray();
	    }
	}
	
	/**
	 * Two elements only, [length, indices], because a boolean sparse array is described here by
	 * its set indices.
	 */
	public void value_binary(JSONWriter json, VECTOR.SparseBooleanArray value) throws JSONIOException {
		if ( value == null ) {
	    	json.nullValue();
	     } else {
	    	json.startArray();
	        json.value(value.length());
	        json.value(value.indices());
	        json.endArray();
	     }
	}
	
	/**
	 * Same [length, indices, values] shape as the sparse byte overload.
	 */
	public void value(JSONWriter json, VECTOR.SparseFloatArray value) throws JSONIOException {
		if ( value == null ) {
		    json.nullValue();
		} else {
		    json.startArray();
	        json.value(value.length());
	        json.value(value.indices());
	        json.value(value.values());
	        json.endArray();
	    }
	}
	
	/**
	 * Same [length, indices, values] shape, with double values.
	 */
	public void value(JSONWriter json, VECTOR.SparseDoubleArray value) throws JSONIOException {
		if ( value == null ) {
		    json.nullValue();
		} else {
		    json.startArray();
	        json.value(value.length());
	        json.value(value.indices());
	        json.value(value.values());
	        json.endArray();
		}
	}

    private void writeBfileName( JSONWriter json, OracleBfile bfile) throws SQLException {
        json.startObject();
        json.property("directory", bfile.getDirAlias());
        json.property("filename", bfile.getName());
        json.endObject();
    }
    
    /**
     * SQLXML values use their standard getString. Other XML values are read by calling a public
     * no-argument getString on their runtime class through reflection.
     */
    private String xmlString( final Object value ) throws SQLException {
        if ( value instanceof SQLXML ) {
            return ((SQLXML) value).getString();
        } else {
            // Other XML values are read through their getString() method
            try {
                return (String) value.getClass().getMethod("getString").invoke(value);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                throw new SQLException("Unable to read XML value", e);
            } catch (InvocationTargetException e) {
                final Throwable cause = e.getCause();
                // A SQLException thrown inside getString is rethrown as-is so callers see the
                // driver's own error. Other causes are wrapped.
                if ( cause instanceof SQLException ) {
                    throw (SQLException) cause;
                } else {
                    throw new SQLException("Unable to read XML value", cause);
                }
            }
        }
    }
    
    /**
     * Each row is first converted to a column map by the resultSets dependency and then written
     * through writeItem as one element of the array.
     */
    private void write( final ResultSet rs ) throws SQLException {
        final JSONWriter json = getContext().getJSONWriter();
        json.startArray();
        while ( rs.next() ) {
          Map<String, Object> row = getContext().getDependencies().resultSets.columns(rs);
          writeItem(row);
        }
        json.endArray();
      }

    @Override
    public boolean isSupportedHyperlinkValue(Object value) {
        // Must stay in step with getStringValue, which produces text only for these four
        // categories.
        final DataType type = DataType.datatype(value);
        switch ( type ) {
        case TEXT :
        case NUMBER :
        case BOOLEAN :
        case TIMESTAMP :
            return true;
        default :
            return false;
        }
    }

    @Override
    public String getHyperlinkValue(Object value) {
        return getStringValue(value);
    }
    
    private String getStringValue(Object value) {
        final DataType type = DataType.datatype(value);
        String text = null;
        switch ( type ) {
        case TEXT :
        case NUMBER :
        case BOOLEAN :
            text = value.toString();
            break;
        // Uses the same Timestamps formatting as writeValue, so a timestamp's link text matches
        // its JSON value.
        case TIMESTAMP :
            text = Timestamps.toString((Timestamp) value);
            break;
        default :
            text = null;
            break;
        }
        return text;
    }
    
    /**
     * Shared provider used only to parse VECTOR string snippets in writeJsonSnippet.
     */
    private static final JSONStreamsProvider JSON_STREAMS = new JSONStreamsProvider();
}
