package ifs.fnd.record;

import ifs.fnd.base.SystemException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Pairs a name with an SQL type and a value held as an Object; the name and type are fixed, and a
 * null value stands for SQL NULL.
 */
public final class FndSqlValue
{

    /**
     * The only direction codes setDirection accepts; a new value starts as DIRECTION_IN.
     */
    public static final int DIRECTION_IN    = 0;
    public static final int DIRECTION_OUT   = 1;
    public static final int DIRECTION_INOUT = 2;

    /**
     * Constructs a NULL-valued value based on the provided name and type.
     *
     * @param name
     * @param type
     */
    public FndSqlValue(String name, FndSqlType type)
    {
        this.name = name;
        this.type = type;
    }

    /**
     * Constructs a value with the specified value and the provided {@code name}.
     * The type {@code LONG} or {@code TEXT} will be used,
     * depending on whether the argument {@code isLong} is {@code true} or {@code false}.
     *
     * @param name
     * @param value
     * @param isLong {@code true} for type {@code LONG}, {@code false} for type {@code TEXT}.
     */
    public FndSqlValue(String name, String value, boolean isLong)
    {
        this.name = name;
        // This two-flag-less form never yields STRING or LONG_TEXT; those need the constructor
        // taking isText and isLong.
        if (isLong)
            this.type = FndSqlType.LONG;
        else
            this.type = FndSqlType.TEXT;
        this.value = value;
    }

    /**
     * Constructs a value with the specified value and the provided {@code name}.
     * The type {@code LONG_TEXT}, {@code TEXT} or {@code STRING} will be used,
     * depending on whether the arguments {@code isText} and {@code isLong} are
     * either {@code true} or {@code false}.
     *
     * @param name
     * @param value
     * @param isText
     * @param isLong
     */
    public FndSqlValue(String name, String value, boolean isText, boolean isLong)
    {
        this.name = name;
        // isLong only counts together with isText, so isText false gives STRING whatever isLong
        // is.
        if (isText && isLong)
            this.type = FndSqlType.LONG_TEXT;
        else if (isText)
            this.type = FndSqlType.TEXT;
        else
            this.type = FndSqlType.STRING;
        this.value = value;
    }

    /**
     * Constructs a value with the specified value and the provided {@code name}.
     * The type {@code TEXT} will be used.
     *
     * @param name
     * @param value
     */
    public FndSqlValue(String name, String value)
    {
        // Same as isText true and isLong false, so the result is TEXT.
        this(name, value, true, false);
    }

    /**
     * Constructs a non-NULL value with the specified value and the provided {@code name}.
     * The type {@code BOOLEAN} will be used.
     *
     * @param name
     * @param value
     */
    public FndSqlValue(String name, boolean value)
    {
        this.name = name;
        this.type = FndSqlType.BOOLEAN;
        // The boolean is boxed to Boolean, which is the class getBooleanValue casts to.
        this.value = value;
    }

    /**
     * Constructs a value with the specified value and the provided {@code name}.
     * The type {@code DATE} will be used.
     *
     * @param name
     * @param value
     */
    public FndSqlValue(String name, Date value)
    {
        this.name = name;
        this.type = FndSqlType.DATE;
        this.value = value;
    }

    /**
     * Constructs a value with the specified value and the provided {@code name}.
     * The type {@code TIME} will be used.
     *
     * @param name
     * @param value
     */
    public FndSqlValue(String name, Time value)
    {
        this.name = name;
        this.type = FndSqlType.TIME;
        this.value = value;
    }

    /**
     * Constructs a value with the specified value and the provided {@code name}.
     * The type {@code TIMESTAMP} will be used.
     *
     * @param name
     * @param value
     */
    public FndSqlValue(String name, Timestamp value)
    {
        this.name = name;
        this.type = FndSqlType.TIMESTAMP;
        this.value = value;
    }

    /**
     * Constructs a value with the specified value and the provided {@code name}.
     * The type {@code DECIMAL} will be used.
     *
     * @param name
     * @param value
     */
    public FndSqlValue(String name, BigDecimal value)
    {
        this.name = name;
        this.type = FndSqlType.DECIMAL;
        this.value = value;
    }

    /**
     * Constructs a non-NULL value with the specified value and the provided {@code name}.
     * The type {@code INTEGER} will be used.
     *
     * @param name
     * @param value
     */
    public FndSqlValue(String name, long value)
    {
        this.name = name;
        this.type = FndSqlType.INTEGER;
        // Stored boxed as a Long, so only getLongValue reads it; getDoubleValue would throw
        // ClassCastException.
        this.value = value;
    }

    /**
     * Constructs a non-NULL value with the specified value and the provided {@code name}.
     * The type {@code NUMBER} will be used.
     *
     * @param name
     * @param value
     */
    public FndSqlValue(String name, double value)
    {
        this.name = name;
        this.type = FndSqlType.NUMBER;
        // Stored boxed as a Double, so only getDoubleValue reads it.
        this.value = value;
    }

    /**
     * Constructs a value with the specified value and the provided {@code name}.
     * The type {@code BINARY} will be used.
     *
     * @param name
     * @param value byte[] value that represents the binary data.
     */
    public FndSqlValue(String name, byte[] value)
    {
        this.name = name;
        this.type = FndSqlType.BINARY;
        this.value = value;
    }

    /*
     * Binary value of type LONGRAW if isLongRaw is true, otherwise of type BINARY.
     */
    public FndSqlValue(String name, byte[] value, boolean isLongRaw)
    {
        if (isLongRaw)
            this.type = FndSqlType.LONGRAW;
        else
            this.type = FndSqlType.BINARY;
        this.name = name;
        this.value = value;
    }

    /**
     * Returns <b>true</b> if this value is <b>NULL</b>.
     */
    public boolean isNull()
    {
        // NULL-ness depends on the value alone; the type stays set, so a NULL value still reports
        // its type.
        return (value == null);
    }

    /**
     * Sets this value to <b>NULL</b>.
     */
    public void setNull()
    {
        // The type and name are final, so the value becomes NULL but keeps its type.
        value = null;
    }

    /**
     * Returns the type of this value.
     */
    public FndSqlType getType()
    {
        return type;
    }

    /**
     * Returns the name of this value.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the string value.
     *
     * @exception java.lang.ClassCastException Thrown when the value is not a {@code String}.
     */
    public String getStringValue()
    {
        return (String) value;
    }

    /**
     * Returns the long value.
     *
     * @exception ClassCastException    Thrown when the value is not a {@code Long}.
     */
    public long getLongValue()
    {
        // On a NULL value the unboxing throws NullPointerException rather than ClassCastException;
        // the same holds for getDoubleValue and getBooleanValue.
        return (Long) value;
    }

    /**
     * Returns the date value.
     *
     * @exception ClassCastException    Thrown when the value is not a {@code Date}.
     */
    public Date getDateValue()
    {
        return (Date) value;
    }

    /**
     * Returns the time value.
     *
     * @exception ClassCastException    Thrown when the value is not a {@code Time}.
     */
    public Time getTimeValue()
    {
        return (Time) value;
    }

    /**
     * Returns the timestamp value.
     *
     * @exception ClassCastException    Thrown when the value is not a {@code Timestamp}.
     */
    public Timestamp getTimestampValue()
    {
        return (Timestamp) value;
    }

    /**
     * Returns the decimal value.
     *
     * @exception ClassCastException    Thrown when the value is not a {@code BigDecimal}.
     */
    public BigDecimal getDecimalValue()
    {
        return (BigDecimal) value;
    }

    /**
     * Returns the double value.
     *
     * @exception ClassCastException    Thrown when the value is not a {@code Double}.
     */
    public double getDoubleValue()
    {
        return (Double) value;
    }

    /**
     * Returns the binary data value.
     *
     * @exception ClassCastException    Thrown when the value is not a byte array.
     */
    public byte[] getBinaryValue()
    {
        return (byte[]) value;
    }

    /**
     * Returns the boolean value.
     *
     * @exception ClassCastException    Thrown when the value is not a {@code Boolean}.
     */
    public boolean getBooleanValue()
    {
        return (Boolean) value;
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * The object must already be of the class the type maps to, or the cast throws
     * ClassCastException. For BOOLEAN, INTEGER and NUMBER the wrapper is unboxed, so a null object
     * throws NullPointerException instead of giving NULL.
     */
    public static FndSqlValue objectToFndSqlValue(
            Object value,
            String name,
            FndSqlType type)
            throws SystemException
    {
        // Types with no branch here, such as BINARY and LONGRAW, end in SystemException.
        if (type == FndSqlType.BOOLEAN)
            return new FndSqlValue(name, (Boolean) value);
        else if (type == FndSqlType.DATE)
            return new FndSqlValue(name, (Date) value);
        else if (type == FndSqlType.DECIMAL)
            return new FndSqlValue(name, (BigDecimal) value);
        else if (type == FndSqlType.INTEGER)
            return new FndSqlValue(name, (Long) value);
        else if (type == FndSqlType.LONG_TEXT)
            return new FndSqlValue(name, (String) value, true, true);
        else if (type == FndSqlType.LONG)
            return new FndSqlValue(name, (String) value, true);
        else if (type == FndSqlType.NUMBER)
            return new FndSqlValue(name, (Double) value);
        else if (type == FndSqlType.STRING)
            return new FndSqlValue(name, (String) value, false, false);
        else if (type == FndSqlType.TEXT)
            return new FndSqlValue(name, (String) value, true, false);
        else if (type == FndSqlType.TIME)
            return new FndSqlValue(name, (Time) value);
        else if (type == FndSqlType.TIMESTAMP)
            return new FndSqlValue(name, (Timestamp) value);
        else
            throw new SystemException("OBJTOSQL:Unable to convert object to FndSqlValue (type = &1", type.getName());
    }

    public void setDirection(int direction) throws SystemException
    {
        // A rejected direction leaves the current direction unchanged.
        if ((direction != DIRECTION_IN) && (direction != DIRECTION_OUT) && (direction != DIRECTION_INOUT))
            throw new SystemException("SQLVALDIR:Invalid parameter direction");
        this.direction = direction;
    }

    public int getDirection()
    {
        return direction;
    }

    public String getDirectionName()
    {
        // Any value other than OUT or INOUT is reported as "IN". INOUT is spelled "IN_OUT".
        switch (direction)
        {
            case DIRECTION_OUT:
                return "OUT";
            case DIRECTION_INOUT:
                return "IN_OUT";
            default:
                return "IN";
        }
    }
    private final FndSqlType type;
    private final String name;
    private int direction = DIRECTION_IN;
    private Object value;
}
