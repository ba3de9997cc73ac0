-- pdrLoader 7.6.0: column transforms that take a parameter, TRANSFORM_PARAM1 of the column mapping.
-- Applied once by AppPdrLoaderDatabaseUpgrade (recorded in DB_UPGRADE_LOG).
ALTER TABLE PDR_REPORT_RECORD_MAPPING ADD COLUMN IF NOT EXISTS TRANSFORM_PARAM1 VARCHAR(255);

INSERT IGNORE INTO PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) VALUES
 ('DEFAULT_VALUE', 'The value, TRANSFORM_PARAM1 when blank', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDefaultValue'),
 ('DEFAULT_VALUE_SQL', 'The value, when blank the SQL expression TRANSFORM_PARAM1 (read once a load)', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDefaultValueSQL'),
 ('DATABASE_SEQUENCE', 'Computed: the next value of the sequence TRANSFORM_PARAM1 (one a load)', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDatabaseSequence');
