-- obmerex CTE on MariaDB: database, user, the tables and procedures the database services use,
-- and to_Number for the code's Oracle-style SQL. Loaded by scripts/db; safe to load again.
-- The server runs with lower_case_table_names=1: the code names tables in mixed case, as Oracle allows.

CREATE DATABASE IF NOT EXISTS obmerex CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'obmerex'@'localhost' IDENTIFIED BY 'obmerex';
CREATE USER IF NOT EXISTS 'obmerex'@'127.0.0.1' IDENTIFIED BY 'obmerex';
GRANT ALL ON obmerex.* TO 'obmerex'@'localhost';
GRANT ALL ON obmerex.* TO 'obmerex'@'127.0.0.1';
USE obmerex;

-- saved sessions (SessionPersistentManager): one row a session (Session_mark counts the servers holding it),
-- its packed context in 512-byte pieces
CREATE TABLE IF NOT EXISTS Cust_Session (Session_id VARCHAR(64), Logon_id VARCHAR(64), Session_mark INT,
  Session_type VARCHAR(32), Start_millTime VARCHAR(20), SessionFmtName VARCHAR(64), Cust_Type VARCHAR(32),
  KEY (Session_id));
CREATE TABLE IF NOT EXISTS Cust_Session_data (Session_id VARCHAR(64), Order_id INT, Session_Data VARBINARY(512),
  KEY (Session_id));

-- operation data of saved sessions (OperationDataService)
CREATE TABLE IF NOT EXISTS OperationData (SessionID VARCHAR(64), operationId VARCHAR(64), fmtName VARCHAR(64),
  timestamp VARCHAR(20), KEY (SessionID));
CREATE TABLE IF NOT EXISTS OperationData_data (SessionID VARCHAR(64), operationID VARCHAR(64), order_id INT,
  OperationData VARBINARY(512), KEY (SessionID));

-- signature data (CTPSaveSignDataAction)
CREATE TABLE IF NOT EXISTS sign_data (SERIALNO VARCHAR(32), SIGNDATA TEXT);

-- accounts: rows for the SQL, table and procedure services (RECN orders the pages)
CREATE TABLE IF NOT EXISTS acct (RECN INT AUTO_INCREMENT PRIMARY KEY, acctNo VARCHAR(20), custName VARCHAR(40),
  balance DECIMAL(15,2));

-- transaction journal (JournalAction through the journalProcedure define)
CREATE TABLE IF NOT EXISTS tran_journal (tranDate VARCHAR(14), opName VARCHAR(64), errorCode VARCHAR(40),
  journalStr VARCHAR(1000));

-- operation errors traced to the database (TraceDef.CHL<netType>.eventServiceName)
CREATE TABLE IF NOT EXISTS op_event (opName VARCHAR(64), errorCode VARCHAR(40), errorDescription VARCHAR(1000));

-- personal settings (CPCustSettingsService)
CREATE TABLE IF NOT EXISTS CustSettings (custID VARCHAR(40), channels VARCHAR(40), variableCode VARCHAR(40),
  value VARCHAR(255), PRIMARY KEY (custID, channels, variableCode));

-- electronic journal (EJService): EJControl names the working and last generation tables (one row;
-- timeStamp in seconds, isChanging set by a change), teller sequence numbers, the two generations, the history
-- table, and per client type the generations of the teller journal (EJService4Teller: client type + table name)
CREATE TABLE IF NOT EXISTS EJControl (workingTable VARCHAR(30), lastTable VARCHAR(30), isChanging INT, timeStamp BIGINT);
INSERT INTO EJControl SELECT 'ej_a', 'ej_b', 0, 0 FROM DUAL WHERE NOT EXISTS (SELECT * FROM EJControl);
CREATE TABLE IF NOT EXISTS TellerSequenceNo (BranchId VARCHAR(10), TellerID VARCHAR(10), hostSequenceNo INT,
  EJSequenceNo INT, PRIMARY KEY (BranchId, TellerID));
CREATE TABLE IF NOT EXISTS ej_a (RECN INT AUTO_INCREMENT PRIMARY KEY, branchNumber VARCHAR(10), TELLERID VARCHAR(10),
  TRANCODE VARCHAR(20), SEQUENCENO INT, HOSTSEQNO INT, STATE VARCHAR(2), REQDATA VARCHAR(500), REPDATA VARCHAR(500));
CREATE TABLE IF NOT EXISTS ej_b LIKE ej_a;
CREATE TABLE IF NOT EXISTS ej_his LIKE ej_a;
CREATE TABLE IF NOT EXISTS Tej_a LIKE ej_a;
CREATE TABLE IF NOT EXISTS Tej_b LIKE ej_a;
CREATE TABLE IF NOT EXISTS Sej_a LIKE ej_a;
CREATE TABLE IF NOT EXISTS Sej_b LIKE ej_a;
-- message items of the message scheduler (MainWatchThreadService, procedure messageItemProc): frequency
-- 1 monthly, 2 daily after sendTime (HHmmss), 3 hourly; the generate and send task classes it starts
CREATE TABLE IF NOT EXISTS message_item (itemNo VARCHAR(20) PRIMARY KEY, itemName VARCHAR(64), itemDesc VARCHAR(255),
  sendMode VARCHAR(8), sendTime VARCHAR(6), frequency VARCHAR(2), receiver VARCHAR(255), remark VARCHAR(255),
  generateClass VARCHAR(255), sendClass VARCHAR(255));

DELIMITER //

-- Oracle's to_Number for SessionPersistentManager's garbage clean-up
CREATE OR REPLACE FUNCTION to_Number(s VARCHAR(64)) RETURNS DECIMAL(38,10) DETERMINISTIC
  RETURN CAST(s AS DECIMAL(38,10))//

-- accounts of a customer: return code ('1' none), their count and the rows
CREATE OR REPLACE PROCEDURE P_CUST_ACCTS(IN p_cust VARCHAR(40), OUT p_ret VARCHAR(8), OUT p_count VARCHAR(8))
BEGIN
  SELECT COUNT(*) INTO p_count FROM acct WHERE custName = p_cust;
  SET p_ret = IF(p_count = 0, '1', '0');
  SELECT acctNo, balance FROM acct WHERE custName = p_cust ORDER BY RECN;
END//

CREATE OR REPLACE PROCEDURE P_JOURNAL(IN p_date VARCHAR(14), IN p_op VARCHAR(64), IN p_err VARCHAR(40),
  IN p_str VARCHAR(1000), OUT p_ret VARCHAR(8))
BEGIN
  INSERT INTO tran_journal (tranDate, opName, errorCode, journalStr) VALUES (p_date, p_op, p_err, p_str);
  SET p_ret = '0';
END//

-- the service reads and writes a setting and never commits: the procedures do
CREATE OR REPLACE PROCEDURE P_GET_SETTING(IN p_cust VARCHAR(40), IN p_chan VARCHAR(40), IN p_code VARCHAR(40),
  OUT p_ret VARCHAR(8), OUT p_value VARCHAR(255))
BEGIN
  SET p_value = (SELECT value FROM CustSettings WHERE custID = p_cust AND channels = p_chan AND variableCode = p_code);
  SET p_ret = IF(p_value IS NULL, '1', '0');
END//

CREATE OR REPLACE PROCEDURE P_SET_SETTING(IN p_cust VARCHAR(40), IN p_chan VARCHAR(40), IN p_code VARCHAR(40),
  IN p_value VARCHAR(255), OUT p_ret VARCHAR(8))
BEGIN
  INSERT INTO CustSettings (custID, channels, variableCode, value) VALUES (p_cust, p_chan, p_code, p_value)
    ON DUPLICATE KEY UPDATE value = p_value;
  COMMIT;
  SET p_ret = '0';
END//

-- the message items: return code ('1' none) and the rows
CREATE OR REPLACE PROCEDURE P_MESSAGE_ITEMS(OUT p_ret VARCHAR(8))
BEGIN
  SET p_ret = IF((SELECT COUNT(*) FROM message_item) = 0, '1', '0');
  SELECT itemNo, itemName, itemDesc, sendMode, sendTime, frequency, receiver, remark, generateClass, sendClass
    FROM message_item ORDER BY itemNo;
END//

DELIMITER ;
