package com.rentebex.sonyericsson.mail.pim;

import java.util.List;

/**
 * Receives parse events in reading order. A parser calls start() first and end() last. Each record
 * is bracketed by startRecord() and endRecord(), and each property by startProperty() and
 * endProperty(). The group, name, parameter and value calls for a property fall between its start
 * and end calls.
 */
public interface VBuilder
{

    /**
	 * Called when the parsing process has ended.
	 * 
	 */
    public abstract void end();

    /**
	 * Called when the ')' has been read.
	 * 
	 */
    public abstract void endProperty();

    /**
	 * Called when the 'END' has been read.
	 * 
	 */
    public abstract void endRecord();

    /**
	 * Called during the reading of property group value. This is the group value
	 * that is being read. The separar '.' between group and name is not generated
	 * as a call to the builder.
	 * 
	 * @param group
	 *          the group of the property.
	 */
    public abstract void propertyGroup(String group);

    /**
	 * Called during the reading of the property name. This is the value of the
	 * property name being read.
	 * 
	 * @param name
	 *          the name of the property.
	 */
    public abstract void propertyName(String name);

    /**
	 * Called when the reading of a properties list has ended before the reading
	 * of the ';'.
	 * 
	 * @param list
	 *          the list of parsed values.
	 */
    public abstract void propertyValues(List<String> list);

    /**
	 * Called during the reading of a new property value after the property name.
	 * This is the value of the parameter type being read.
	 * 
	 * @param paramValue
	 *          the value of the TYPE.
	 */
    public abstract void propertyParamValue(String paramValue);

    /**
	 * Called during the reading of a new property value after the property name.
	 * This is the value of the parameter being read.
	 * 
	 * @param paramType
	 *          the name of the parameter.
	 */
    public abstract void propertyParamType(String paramType);

    /**
	 * Called when the parsing process has started.
	 * 
	 */
    public abstract void start();

    /**
	 * Called when a '(' has been read, after start() has been called.
	 * 
	 */
    public abstract void startProperty();

    /**
	 * Called when the 'BEGIN' has been read.
	 * 
	 * @param type
	 *          the type of the record being started.
	 */
    public abstract void startRecord(String type);
}
