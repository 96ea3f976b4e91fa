/*
 * Stand-in for the SQL command-line tool's data-type library: the scalar database types, one
 * class for their families. Typed values: character types a String; NUMBER and the integer and
 * decimal types a BigDecimal, BINARY_FLOAT/BINARY_DOUBLE a Double; DATE and TIMESTAMP a
 * java.sql.Timestamp, TIMESTAMP WITH TIME ZONE an OffsetDateTime; RAW a byte[] (text input read
 * as hex, else Base64); BOOLEAN a Boolean; JSON its text. Date and time text is ISO-8601
 * ("2024-05-01", "2024-05-01T10:00:00", with an optional offset or "Z") or JDBC escape form.
 * Types of other families (object types, collections, ...) are not supported and keep the input.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.EncodeAs;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.jdbc.OracleTypes;

public class ScalarDataType extends DataType {

    /** The type families. */
    public enum Kind {
        CHARACTER(Types.VARCHAR), NUMBER(Types.NUMERIC), BINARY_DOUBLE(Types.DOUBLE), TIMESTAMP(Types.TIMESTAMP),
        TIMESTAMP_TZ(Types.TIMESTAMP_WITH_TIMEZONE), RAW(Types.VARBINARY), BOOLEAN(Types.BOOLEAN),
        JSON(Types.VARCHAR), OTHER(Types.OTHER);

        private final int sqlType;

        Kind(int sqlType) {
            this.sqlType = sqlType;
        }
    }

    private final Kind kind;

    public ScalarDataType(TypeMetadata metadata, Kind kind) {
        super(metadata);
        this.kind = kind;
    }

    @Override
    public boolean isSupported() {
        return kind != Kind.OTHER;
    }

    @Override
    public EncodeAs getEncodeAs() {
        switch (kind) {
        case NUMBER:
        case BINARY_DOUBLE:
            return EncodeAs.NUMBER;
        case BOOLEAN:
            return EncodeAs.BOOLEAN;
        case JSON:
            return EncodeAs.JSON;
        default:
            return EncodeAs.STRING;
        }
    }

    @Override
    public int getSqlDataType(ValueType valueType) {
        if (kind == Kind.JSON && valueType != ValueType.JDBC) {
            return OracleTypes.JSON;
        }
        return kind.sqlType;
    }

    @Override
    protected Object toTypedValue(Object value) {
        try {
            switch (kind) {
            case CHARACTER:
            case JSON:
                return value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length())
                        : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            case NUMBER:
                if (value instanceof BigDecimal) {
                    return value;
                }
                if (value instanceof Number || value instanceof CharSequence) {
                    return new BigDecimal(value.toString().trim());
                }
                throw illegal(value);
            case BINARY_DOUBLE:
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
                if (value instanceof CharSequence) {
                    return Double.valueOf(value.toString().trim());
                }
                throw illegal(value);
            case TIMESTAMP:
                return timestamp(value);
            case TIMESTAMP_TZ:
                return offsetDateTime(value);
            case RAW:
                return bytes(value);
            case BOOLEAN:
                return bool(value);
            default:
                return value;
            }
        } catch (NumberFormatException | DateTimeParseException | SQLException e) {
            throw illegal(value);
        }
    }

    private Object timestamp(Object value) {
        if (value instanceof Timestamp) {
            return value;
        }
        if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
        }
        if (value instanceof OffsetDateTime) {
            return Timestamp.from(((OffsetDateTime) value).toInstant());
        }
        if (value instanceof Instant) {
            return Timestamp.from((Instant) value);
        }
        if (value instanceof CharSequence) {
            String text = value.toString().trim();
            if (text.length() == 10) {
                return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
            }
            if (hasOffset(text)) {
                return Timestamp.from(OffsetDateTime.parse(text.replace(' ', 'T')).toInstant());
            }
            return Timestamp.valueOf(LocalDateTime.parse(text.replace(' ', 'T')));
        }
        throw illegal(value);
    }

    private Object offsetDateTime(Object value) {
        if (value instanceof OffsetDateTime) {
            return value;
        }
        if (value instanceof CharSequence && hasOffset(value.toString().trim())) {
            return OffsetDateTime.parse(value.toString().trim().replace(' ', 'T'));
        }
        Timestamp local = (Timestamp) timestamp(value);
        return OffsetDateTime.ofInstant(local.toInstant(), ZoneId.systemDefault());
    }

    private static boolean hasOffset(String text) {
        return text.endsWith("Z") || text.matches(".*[T ].*[+-]\\d\\d:?\\d\\d$");
    }

    private Object bytes(Object value) {
        if (value instanceof byte[]) {
            return value;
        }
        if (value instanceof CharSequence) {
            String text = value.toString().trim();
            try {
                return text.length() % 2 == 0 && text.matches("[0-9A-Fa-f]*") ? HexFormat.of().parseHex(text)
                        : Base64.getDecoder().decode(text);
            } catch (IllegalArgumentException e) {
                throw illegal(value);
            }
        }
        throw illegal(value);
    }

    private Object bool(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim().toLowerCase(Locale.ROOT);
        switch (text) {
        case "true":
        case "y":
        case "yes":
        case "1":
            return Boolean.TRUE;
        case "false":
        case "n":
        case "no":
        case "0":
            return Boolean.FALSE;
        default:
            throw illegal(value);
        }
    }

    @Override
    protected String toText(Object typed) {
        if (typed instanceof BigDecimal) {
            return ((BigDecimal) typed).toPlainString();
        }
        if (typed instanceof byte[]) {
            return HexFormat.of().withUpperCase().formatHex((byte[]) typed);
        }
        if (typed instanceof Timestamp) {
            return ((Timestamp) typed).toLocalDateTime().toString();
        }
        return typed.toString();
    }
}
