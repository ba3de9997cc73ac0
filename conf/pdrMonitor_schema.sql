-- pdrMonitor database (MariaDB): the PDR_MONITOR_* tables of version 1.3.1.
-- Run once on an empty database, e.g.  mysql -h 127.0.0.1 -u root pdr_monitor < conf/pdrMonitor_schema.sql
-- Databases made by an older version are brought up to date by AppPdrMonitorDatabaseUpgrade.

-- Monitored systems, and what each role may do on them
CREATE TABLE IF NOT EXISTS PDR_MONITOR_SYSTEM (
  SYSTEM_ID               VARCHAR(50)   NOT NULL,
  IS_ACTIVE               INT           NOT NULL DEFAULT 1,
  PRIMARY KEY (SYSTEM_ID)
);

CREATE TABLE IF NOT EXISTS PDR_MONITOR_SYSTEM_GRANTS (
  SYSTEM_ID               VARCHAR(50)   NOT NULL,
  ROLE_ID                 VARCHAR(50)   NOT NULL,
  CAN_VIEW                INT           NOT NULL DEFAULT 0,
  CAN_CONFIGURE           INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (SYSTEM_ID, ROLE_ID)
);

-- Monitored application instances (sources), polled over HTTP(S) with their HMAC key
CREATE TABLE IF NOT EXISTS PDR_MONITOR_SOURCE (
  PDR_MONITOR_ID          INT           NOT NULL,
  HOSTNAME                VARCHAR(255)  NOT NULL,
  SYSTEM_ID               VARCHAR(50)   NOT NULL,
  INSTANCE_ID             VARCHAR(100),
  APP_NAME                VARCHAR(50),
  APP_VERSION             VARCHAR(50),
  APP_LABEL               VARCHAR(100),
  PORT                    INT           NOT NULL,
  API_KEY                 VARCHAR(256),
  IS_ACTIVE               INT           NOT NULL DEFAULT 1,
  LAST_ACTIVE             DATETIME(3),
  INACTIVITY_TIMEOUT_SECS INT           NOT NULL DEFAULT 0,
  IS_HTTPS                INT           NOT NULL DEFAULT 0,
  IS_AUTO_ACTIVE          INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (PDR_MONITOR_ID)
);

-- Data interchange: per file ID, the file name part with the interval end date, the business
-- cycle and the end-to-end SLA in seconds
CREATE TABLE IF NOT EXISTS PDR_MONITOR_PERFORMANCE_CONFIG (
  FILE_ID                 VARCHAR(100)  NOT NULL,
  INTERVAL_ITEM_IN_FILENAME INT         NOT NULL DEFAULT 0,
  BUSINESS_CYCLE_MINS     INT           NOT NULL DEFAULT 0,
  END_TO_END_SLA          INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (FILE_ID)
);

-- The file IDs each source has processed, and when last
CREATE TABLE IF NOT EXISTS PDR_MONITOR_PERFORMANCE_FILES (
  PDR_MONITOR_ID          INT           NOT NULL,
  FILE_ID                 VARCHAR(100)  NOT NULL,
  LAST_PROCESSED          DATETIME(3),
  END_TO_END_SLA          INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (PDR_MONITOR_ID, FILE_ID)
);

-- Data model tables whose latest date is reported
CREATE TABLE IF NOT EXISTS PDR_MONITOR_LATEST_DATA_CNF (
  DATA_MODEL_TABLE        VARCHAR(128)  NOT NULL,
  COLUMN_NAME             VARCHAR(128),
  PRIMARY KEY (DATA_MODEL_TABLE)
);

-- Collected log records (WARNING and ERROR)
CREATE TABLE IF NOT EXISTS PDR_MONITOR_LOG_MESSAGES (
  PDR_MONITOR_ID          INT           NOT NULL,
  TRANSACTION_ID          VARCHAR(100),
  HOST_NAME               VARCHAR(255),
  APP_NAME                VARCHAR(50),
  APP_VERSION             VARCHAR(50),
  APP_INSTANCE_ID         VARCHAR(100),
  THREAD_ID               VARCHAR(100),
  EVENT_DATE              DATETIME(3)   NOT NULL,
  LOG_LEVEL               VARCHAR(10)   NOT NULL,
  MESSAGE                 VARCHAR(1000),
  UUID                    VARCHAR(64),
  ACKNOWLEDGED            INT           NOT NULL DEFAULT 0,
  INDEX PDR_MONITOR_LOG_MESSAGES_I1 (PDR_MONITOR_ID, EVENT_DATE)
);

-- Collected performance records, one a processed job (file)
CREATE TABLE IF NOT EXISTS PDR_MONITOR_PERFORMANCE (
  PDR_MONITOR_ID          INT           NOT NULL,
  TRANSACTION_ID          VARCHAR(100),
  HOST_NAME               VARCHAR(255),
  APP_NAME                VARCHAR(50),
  APP_VERSION             VARCHAR(50),
  APP_INSTANCE_ID         VARCHAR(100),
  THREAD_ID               VARCHAR(100),
  DATA_SOURCE             VARCHAR(255),
  FILE_ID                 VARCHAR(100),
  CONFIDENTIALITY         VARCHAR(10),
  FILE_NAME               VARCHAR(255),
  FILE_EXTENSION          VARCHAR(20),
  START_DATE              DATETIME(3)   NOT NULL,
  END_DATE                DATETIME(3)   NOT NULL,
  DURATION                DOUBLE,
  HOUR_OF_DAY             INT,
  DAY_OF_WEEK             VARCHAR(10),
  JOB_TYPE                VARCHAR(50),
  JOB_SIZE                BIGINT,
  JOB_SIZE_UNITS          VARCHAR(20),
  NO_JOBS                 INT,
  CONTENT_CREATION_DATE   DATETIME(3),
  INTERVAL_END_DATE       DATETIME(3),
  TRANSACTION_RATE        DOUBLE,
  MESSAGE_ID              VARCHAR(100),
  INIT_MESSAGE_ID         VARCHAR(100),
  PARTICIPANT_ID_FROM     VARCHAR(50),
  PARTICIPANT_ID_TO       VARCHAR(50),
  START_DELAY             DOUBLE,
  PRIORITISATION_DELAY    DOUBLE,
  EVENT_RECEIVED_DATE     DATETIME(3),
  PROCESS_ELEMENT_ID      VARCHAR(100),
  PROCESS_ELEMENT_PARENT_ID VARCHAR(100),
  INDEX PDR_MONITOR_PERFORMANCE_I1 (PDR_MONITOR_ID, START_DATE),
  INDEX PDR_MONITOR_PERFORMANCE_I2 (PDR_MONITOR_ID, FILE_NAME)
);

-- Users of the web API, their roles and grants (Authentication, IdentityProviderDB)
CREATE TABLE IF NOT EXISTS PDR_MONITOR_USERS (
  USER_ID                 VARCHAR(50)   NOT NULL,
  PASSWORD                VARCHAR(128),
  IS_ACTIVE               INT           NOT NULL DEFAULT 1,
  CREATION_DATE           DATETIME(3),
  PASSWORD_CHANGED_DATE   DATETIME(3),
  PRIMARY KEY (USER_ID)
);

CREATE TABLE IF NOT EXISTS PDR_MONITOR_ROLES (
  ROLE_ID                 VARCHAR(50)   NOT NULL,
  IS_ACTIVE               INT           NOT NULL DEFAULT 1,
  PRIMARY KEY (ROLE_ID)
);

CREATE TABLE IF NOT EXISTS PDR_MONITOR_USER_GRANTS (
  USER_ID                 VARCHAR(50)   NOT NULL,
  ROLE_ID                 VARCHAR(50)   NOT NULL,
  IS_ACTIVE               INT           NOT NULL DEFAULT 1,
  PRIMARY KEY (USER_ID, ROLE_ID)
);

-- The ADMIN user with the admin role; it has no password until
-- AppPdrMonitorPasswordReset ADMIN <password> sets one
INSERT IGNORE INTO PDR_MONITOR_ROLES (ROLE_ID, IS_ACTIVE) VALUES ('PDR_ADMIN', 1);
INSERT IGNORE INTO PDR_MONITOR_USERS (USER_ID, PASSWORD, IS_ACTIVE, CREATION_DATE, PASSWORD_CHANGED_DATE) VALUES ('ADMIN', NULL, 1, NOW(3), NOW(3));
INSERT IGNORE INTO PDR_MONITOR_USER_GRANTS (USER_ID, ROLE_ID, IS_ACTIVE) VALUES ('ADMIN', 'PDR_ADMIN', 1);
