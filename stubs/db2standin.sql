-- Stand-in (not part of the library): what DB2 and the school database add beyond the tables,
-- for H2 1.4.200 in DB2 mode. Db2StandIn runs it before the schema DDL of src/main/resources.
-- The functions are the static methods of db2standin.Db2StandIn.
CREATE SCHEMA DB2INST1;
SET SCHEMA DB2INST1;
-- DB2's VALUE(x, y), a synonym of COALESCE
CREATE ALIAS VALUE FOR "db2standin.Db2StandIn.value";
-- DB2's INT(x) cast function
CREATE ALIAS INT FOR "db2standin.Db2StandIn.toInt";
-- DB2's LENGTH(x) counts bytes; Db2StandIn's connections send LENGTH( here
CREATE ALIAS BYTELENGTH FOR "db2standin.Db2StandIn.byteLength";
-- the school database's FISCALYEAR(date): the Japanese fiscal year (April to March), 4 digits
CREATE ALIAS FISCALYEAR FOR "db2standin.Db2StandIn.fiscalYear";
-- DB2's catalog view of columns, over H2's own catalog
CREATE SCHEMA SYSCAT;
CREATE VIEW SYSCAT.COLUMNS AS
  SELECT TABLE_SCHEMA AS TABSCHEMA, TABLE_NAME AS TABNAME, COLUMN_NAME AS COLNAME,
         CHARACTER_MAXIMUM_LENGTH AS LENGTH
    FROM INFORMATION_SCHEMA.COLUMNS;
