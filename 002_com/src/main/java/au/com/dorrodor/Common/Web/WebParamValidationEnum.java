package au.com.dorrodor.Common.Web;

/**
 * Provide the set of standard web parameter validation types
 */
public enum WebParamValidationEnum
{
	/**
	 * No validation type specified
	 */
	NONE,
	
	/**
	 * Allow passthrough of parameter without validation
	 */
	PASSTHROUGH,
	
	/**
	 * Request parameter is a recognised date format
	 */
	DATE,
	
	/**
	 * Request parameter is a recognised date time format
	 */
	DATETIME,
	
	/**
	 * String is a file mask, i.e. abc*
	 */
	STR_FILEMASK,
	
	/**
	 * String is a file name, i.e. some_file_name-20220101.lis
	 */
	STR_FILENAME,

	/**
	 * Variable length list of comma delimited parameters, i.e. abc,def,ghi
	 */
	STR_COMMA_DELIMITED_LIST,

	/**
	 * String is an Object ID, i.e. dfs23asf-32kj2t-234jhds
	 */
	STR_OBJECT_ID,

	/**
	 * String is a hex key, i.e. 1A8E570D62D3243CF0D31D03E5AD4650
	 */
	STR_HEX_KEY,

	/**
	 * Allow regex string validation
	 */
	STR_CUSTOM,

	/**
	 * Number must be positive, > 0
	 */
	POSITIVE,
	
	/**
	 * Boolean param, recognise common values
	 * for true - Y, True, 1
	 * for false - N, False, 0 
	 */
	BOOLEAN
}
