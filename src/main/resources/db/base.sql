-- Module tables on route base. Enum values are stored as their keys.
CREATE TABLE IF NOT EXISTS t_cbs_archi_database (
  fid BIGINT NOT NULL PRIMARY KEY,
  fname VARCHAR(200),
  fdescription VARCHAR(500),
  fdatabase VARCHAR(100),
  farchiveroute VARCHAR(100),
  fdatabase_type VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_config (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100),
  fname VARCHAR(200),
  fentitynumber VARCHAR(100),
  fcondition VARCHAR,
  ffiltertype VARCHAR(20),
  farchiveplugin VARCHAR(255),
  fmovingtype VARCHAR(10),
  fgroupid BIGINT DEFAULT 0,
  fregion VARCHAR(100),
  ftarget_type VARCHAR(50),
  fenable BOOLEAN DEFAULT TRUE
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_config_refbd (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fconfigid BIGINT,
  fnumber VARCHAR(100),
  ftimeattr VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_detail (
  fid BIGINT NOT NULL PRIMARY KEY,
  fname VARCHAR(200),
  fentitynumber VARCHAR(100),
  ftablename VARCHAR(100),
  fjoinfield VARCHAR(100),
  fparentfield VARCHAR(100),
  fparenttable VARCHAR(100),
  fcreatetime TIMESTAMP,
  fupdatetime TIMESTAMP,
  fatrribute VARCHAR(50),
  fpkfield VARCHAR(100),
  flogictablename VARCHAR(100),
  fprimarykey VARCHAR(100),
  flevel INT
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_log (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftaskid BIGINT,
  frootid BIGINT DEFAULT 0,
  fentitynumber VARCHAR(100),
  foperationlog VARCHAR(2000),
  fprogresstype VARCHAR(100),
  fcreatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_task (
  fid BIGINT NOT NULL PRIMARY KEY,
  fentitynumber VARCHAR(100),
  fconfigid BIGINT DEFAULT 0,
  ftasktype VARCHAR(20),
  ftasknode VARCHAR(20),
  ftaskstatus VARCHAR(20),
  findex BIGINT DEFAULT 0,
  fparentid BIGINT DEFAULT 0,
  frootid BIGINT DEFAULT 0,
  fschedulercdid BIGINT DEFAULT 0,
  fbarriercount INT DEFAULT 0,
  fpendingcount BIGINT DEFAULT 0,
  ftotalcount BIGINT DEFAULT 0,
  fprogress VARCHAR(500),
  fprogressdesc VARCHAR(2000),
  fprogresssign VARCHAR,
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_splittask (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftaskid BIGINT,
  fentitynumber VARCHAR(100),
  ftasknode VARCHAR(20),
  findex BIGINT DEFAULT 0,
  fpagenum INT DEFAULT 0,
  fpagesize BIGINT DEFAULT 0,
  fheadpk VARCHAR(100),
  ftailpk VARCHAR(100),
  fprogresssign VARCHAR,
  fcreatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_subtask (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftaskid BIGINT,
  fprogresssign VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_reverse_mvrcd (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftaskid BIGINT,
  fbillid VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_cross_info (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftaskid BIGINT,
  fentitynumber VARCHAR(100),
  ftasktype VARCHAR(20),
  farchiveroute VARCHAR(100),
  fdatabase_type VARCHAR(10),
  fcleanstatus VARCHAR(1),
  fcreatetime TIMESTAMP,
  fupdatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_entity (
  fid BIGINT NOT NULL PRIMARY KEY,
  fentitynumber VARCHAR(100),
  farchiveroute VARCHAR(100),
  fdatabase_type VARCHAR(10),
  farchivecount BIGINT DEFAULT 0,
  fcreatetime TIMESTAMP,
  fupdatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_cascade (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100),
  fparentid BIGINT DEFAULT 0,
  flongnumber VARCHAR(500),
  fjoinfield VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_index_config (
  fid BIGINT NOT NULL PRIMARY KEY,
  fentitynumber VARCHAR(100),
  findices VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_schedule (
  fid BIGINT NOT NULL PRIMARY KEY,
  fname VARCHAR(200),
  fenable BOOLEAN DEFAULT TRUE,
  fstarttime TIMESTAMP,
  fendtime TIMESTAMP,
  frepeatmode VARCHAR(20),
  fperiod INT DEFAULT 0,
  fnextfiretime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_scheduleentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT,
  fconfigid BIGINT
);

CREATE TABLE IF NOT EXISTS t_cbs_archi_schedulercd (
  fid BIGINT NOT NULL PRIMARY KEY,
  fscheduleid BIGINT,
  fcreatetime TIMESTAMP
);
