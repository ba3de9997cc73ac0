-- pdrLoader management schema for MariaDB: the PDR_* tables and sequences that the loader reads
-- and writes, and the row filters and column transforms it can load by name.
-- Load into the loader's database:  mysql -h127.0.0.1 -uroot pdr_loader < conf/pdrLoader.sql

CREATE TABLE IF NOT EXISTS PDR_CONFIG (PARAM_NAME VARCHAR(64) PRIMARY KEY, DESCRIPTION VARCHAR(255), PARAM_GROUP VARCHAR(32),
  PARAM_VALUE VARCHAR(255));

-- DATA_FEED_TIMEOUT: minutes without data before a market's feed counts as dormant (null: file_load_data_feed_timeout)
CREATE TABLE IF NOT EXISTS PDR_MARKET_CONFIG (MARKET VARCHAR(32) PRIMARY KEY, DATA_FEED_TIMEOUT INT NULL);

CREATE TABLE IF NOT EXISTS PDR_REPORT_TYPE_CONFIG (REPORT_TYPE VARCHAR(100) PRIMARY KEY, TRANSACTION_TYPE_OVERRIDE VARCHAR(30),
  IS_ACTIVE INT NOT NULL DEFAULT 1, SEQUENTIAL_PROCESS INT NOT NULL DEFAULT 0, PROCESS_PRIORITY INT NULL, ARCHIVE_PRIORITY INT NULL,
  IS_PAUSED INT NOT NULL DEFAULT 0, SUBSCRIPTION_REQUESTED INT NOT NULL DEFAULT 0, MARKET VARCHAR(32));

-- One row per report block (name, sub type, version) and destination table; TRANSACTION_TYPE is
-- INSERT, INSERT-UPDATE, UPDATE-INSERT or DELETE-INSERT; '<NEW>' marks a block met but not configured
CREATE TABLE IF NOT EXISTS PDR_REPORT_RECORDS (REPORT_NAME VARCHAR(100) NOT NULL, REPORT_SUB_TYPE VARCHAR(100) NOT NULL,
  VERSION INT NOT NULL, DESTINATION_SCHEMA VARCHAR(64), DESTINATION_TABLE VARCHAR(64) NOT NULL, TRANSACTION_TYPE VARCHAR(30),
  IS_ACTIVE INT NOT NULL DEFAULT 0, ROW_FILTER_TYPE VARCHAR(64), ROW_FILTER_TYPE_2 VARCHAR(64), ROW_FILTER_PARAM1 VARCHAR(255),
  ROW_FILTER_PARAM2 VARCHAR(255), IS_NEW INT NOT NULL DEFAULT 0,
  PRIMARY KEY (REPORT_NAME, REPORT_SUB_TYPE, VERSION, DESTINATION_TABLE));

-- A blank SOURCE_COLUMN makes a computed column; a blank DESTINATION_TABLE applies to every table of the block
CREATE TABLE IF NOT EXISTS PDR_REPORT_RECORD_MAPPING (REPORT_NAME VARCHAR(100) NOT NULL, REPORT_SUB_TYPE VARCHAR(100) NOT NULL,
  VERSION INT NOT NULL, DESTINATION_TABLE VARCHAR(64), SOURCE_COLUMN VARCHAR(64), DESTINATION_COLUMN VARCHAR(64) NOT NULL,
  TRANSFORM_TYPE VARCHAR(64));

CREATE TABLE IF NOT EXISTS PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE VARCHAR(64) PRIMARY KEY, DESCRIPTION VARCHAR(255),
  JAVA_CLASS VARCHAR(255) NOT NULL);

CREATE TABLE IF NOT EXISTS PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE VARCHAR(64) PRIMARY KEY, DESCRIPTION VARCHAR(255),
  JAVA_CLASS VARCHAR(255) NOT NULL);

CREATE TABLE IF NOT EXISTS PDR_REPORT_AUDIT_SUMMARY (REPORT_TYPE VARCHAR(100) NOT NULL, REPORT_NAME VARCHAR(100) NOT NULL,
  REPORT_SUB_TYPE VARCHAR(100) NOT NULL, VERSION INT NOT NULL, DESTINATION_TABLE VARCHAR(64) NOT NULL, LAST_PROCESS_START DATETIME,
  LAST_PROCESS_END DATETIME, LAST_PROCESS_RECORDS INT, PDR_REPORT_ID BIGINT,
  PRIMARY KEY (REPORT_TYPE, REPORT_NAME, REPORT_SUB_TYPE, VERSION, DESTINATION_TABLE));

CREATE TABLE IF NOT EXISTS PDR_REPORT_AUDIT (PDR_REPORT_ID BIGINT PRIMARY KEY, REPORT_TYPE VARCHAR(100), FILENAME VARCHAR(255),
  THREAD_ID INT, FILE_PROCESS_STATUS VARCHAR(20), EVENT_QUEUE_ID BIGINT NULL, FILE_ID VARCHAR(100), CONFIDENTIALITY VARCHAR(30),
  FILE_PROCESS_RECORDS INT, REPORT_SOURCE VARCHAR(100), ERROR_MESSAGE VARCHAR(1000), FILE_GENERATE_TIME DATETIME,
  FILE_RECEIVE_TIME DATETIME, FILE_PROCESS_START DATETIME, FILE_PROCESS_END DATETIME);

CREATE TABLE IF NOT EXISTS PDR_REQUEST_LOG (PDR_REQUEST_ID BIGINT PRIMARY KEY, FILENAME VARCHAR(255), REQUEST_TYPE VARCHAR(20),
  REQUEST_DATE DATETIME, STATUS VARCHAR(20), STATUS_DATE DATETIME, ERROR_MESSAGE VARCHAR(1000));

CREATE TABLE IF NOT EXISTS PDR_MANIFEST_REQUEST (MARKET VARCHAR(32) NOT NULL, PDR_REQUEST_ID BIGINT NOT NULL, STATUS VARCHAR(20),
  STATUS_DATE DATETIME, MANIFEST_START_DATETIME DATETIME, MANIFEST_END_DATETIME DATETIME, ERROR_MESSAGE VARCHAR(1000),
  PRIMARY KEY (MARKET, PDR_REQUEST_ID));

CREATE TABLE IF NOT EXISTS PDR_MANIFEST_LOG (EVENT_QUEUE_ID BIGINT NOT NULL, FILE_ID VARCHAR(100) NOT NULL,
  CONFIDENTIALITY VARCHAR(30) NOT NULL, REPORT_TYPE VARCHAR(100), MARKET VARCHAR(32), FILENAME VARCHAR(255), STATUS VARCHAR(20),
  STATUS_DATE DATETIME, ERROR_MESSAGE VARCHAR(1000), MANIFEST_REQUEST_ID BIGINT, ARCHIVE_REQUEST_ID BIGINT, REQUEST_COUNT INT,
  REJECTION_COUNT INT, REQUEST_LIMIT INT, PRIMARY KEY (EVENT_QUEUE_ID, FILE_ID, CONFIDENTIALITY));

CREATE TABLE IF NOT EXISTS PDR_DATA_FILTER_CONFIG (FILTER_GROUP_NAME VARCHAR(64), COLUMN_NAME VARCHAR(64), OPERATOR VARCHAR(16),
  FILTER_VALUE VARCHAR(255));

CREATE SEQUENCE IF NOT EXISTS PDR_REPORT_ID_SEQ;
CREATE SEQUENCE IF NOT EXISTS PDR_REQUEST_ID_SEQ;

-- The loader's own reports (requests, manifests, configuration) belong to the SYSTEM market
INSERT IGNORE INTO PDR_MARKET_CONFIG (MARKET) VALUES ('NEM'), ('SYSTEM');

INSERT IGNORE INTO PDR_REPORT_ROW_FILTERS (ROW_FILTER_TYPE, DESCRIPTION, JAVA_CLASS) VALUES
 ('NONE', 'Load every row', 'au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterNone'),
 ('PUBLIC_DATA', 'Load rows of PUBLIC_ files only', 'au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterPublicData'),
 ('PRIVATE_DATA', 'Load rows of files that are not PUBLIC_', 'au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterPrivateData'),
 ('REPORT_DATETIME', 'Update rows whose REPORT_DATETIME is older', 'au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterReportDatetime'),
 ('RUN_DATETIME', 'Update rows whose RUN_DATETIME is older', 'au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterRunDateTime'),
 ('LAST_CHANGED', 'Update rows whose LASTCHANGED is older', 'au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterLastChanged'),
 ('PREDISPATCH_SEQNO', 'Update rows whose PREDISPATCHSEQNO is older', 'au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterPredispatchSeqNo'),
 ('CURRENT_DUID_OWNER', 'Load rows of DUIDs in ROWFILTER_CURRENT_DUID_OWNER', 'au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterCurrentDuidOwner'),
 ('OTHER_DUID_OWNERS', 'Load rows of DUIDs in OTHER_DUID_OWNERS', 'au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterOtherDuidOwners');

INSERT IGNORE INTO PDR_REPORT_TRANSFORMS (TRANSFORM_TYPE, DESCRIPTION, JAVA_CLASS) VALUES
 ('NONE', 'Copy the value', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxNone'),
 ('BASE64_DECODE', 'Decode a base64 value', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxBase64Decode'),
 ('CASEID2DATETIME', 'Case id to date time', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxCaseId2DateTime'),
 ('CASEID2DATETIME_DS', 'Dispatch case id to date time', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxCaseId2DateTimeDS'),
 ('CASEID2DATETIME_PD', 'Predispatch case id to date time', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxCaseId2DateTimePD'),
 ('DATETIME2CASEID', 'Date time to case id', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDateTime2CaseId'),
 ('DATETIME2CASEID_DS', 'Date time to dispatch case id', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDateTime2CaseIdDS'),
 ('DATETIME2CASEID_PD', 'Date time to predispatch case id', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDateTime2CaseIdPD'),
 ('DATETIME2DATE', 'Date time to trading date', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDateTime2Date'),
 ('DATETIME2PERIOD', 'Date time to 30 minute period', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDateTime2Period'),
 ('DATETIME2PERIOD_DS', 'Date time to 5 minute period', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDateTime2PeriodDS'),
 ('DATETIME2PERIOD_PD', 'Date time to predispatch period', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDateTime2PeriodPD'),
 ('DATETIME2PERIOD_PD_SENS', 'Date time to predispatch sensitivity period', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDateTime2PeriodPDSens'),
 ('COMPUTED_NOW', 'The load time', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxComputedNow'),
 ('COMPUTED_USER', 'The database user', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxComputedUser'),
 ('COMPUTED_REPORT_ID', 'The PDR_REPORT_ID of the load', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxComputedReportId'),
 ('CONCATENATE_PARTS', 'Join columns', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxConcatenateParts'),
 ('SCENARIO2DENORM', 'Scenario to denormalised columns', 'au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxScenario2Denorm');
