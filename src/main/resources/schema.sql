-- Schema of the Belbezo database for MariaDB 10.11, with the rows the program needs at its first
-- start. Written from the program's SQL (domain/sql, util). Load it into an empty database:
--   mariadb belbezo < schema.sql
-- Ids: the program takes most ids from usp_AllocateIds (tblIdPool); tables whose ids the program
-- reads back after an insert are AUTO_INCREMENT.

-- ---------------------------------------------------------------------------------------------
-- Type tables
-- ---------------------------------------------------------------------------------------------
CREATE TABLE tblNumTypes (num_type_id INT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE tblUndefinedTypes (undefined_id INT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE tblIdTypes (idtype INT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE tblIndexListTypes (index_list_type_id INT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE tblCollectionTypes (collection_type_id INT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE tblCollectionInterpolationTypes (interpolation_type_id INT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE tblDefinitionTypes (definition_type_id INT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE tblUsabilityTypes (usability_type_id INT PRIMARY KEY, name VARCHAR(255), description TEXT);
CREATE TABLE tblEventsTypes (event_type_id INT PRIMARY KEY, name VARCHAR(255), description TEXT);
CREATE TABLE tblValueTypes (value_type_id INT PRIMARY KEY, name VARCHAR(255), num_type_id INT, description TEXT);
CREATE TABLE tblRoles (role_id INT PRIMARY KEY, name VARCHAR(255), description TEXT);
CREATE TABLE tblSysOperations (operation_id INT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE tblSysTables (table_id INT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE tblSysUpdates (table_id INT, operation_id INT, date_time DATETIME);

-- ---------------------------------------------------------------------------------------------
-- Users and projects
-- ---------------------------------------------------------------------------------------------
CREATE TABLE tblIdPool (next_id BIGINT NOT NULL);
CREATE TABLE tblUsers (
  user_id INT AUTO_INCREMENT PRIMARY KEY,
  login VARCHAR(255) NOT NULL UNIQUE,
  password VARCHAR(255) COLLATE utf8mb4_bin,
  name VARCHAR(255),
  organisation VARCHAR(255),
  email VARCHAR(255),
  is_active_account BOOLEAN NOT NULL DEFAULT 1,
  is_system_administrator BOOLEAN NOT NULL DEFAULT 0);
CREATE TABLE tblProjects (project_id INT PRIMARY KEY, name VARCHAR(255) NOT NULL, description TEXT);
CREATE TABLE tblUser_To_Project (user_id INT, project_id INT, role_id INT, PRIMARY KEY (user_id, project_id));
CREATE VIEW tblUser_to_project AS SELECT * FROM tblUser_To_Project;
CREATE TABLE tblHistory (
  history_id INT AUTO_INCREMENT PRIMARY KEY,
  project_id INT, related_id INT, event_type_id INT, text TEXT, user_id INT, date_time DATETIME);

-- ---------------------------------------------------------------------------------------------
-- Project contents
-- ---------------------------------------------------------------------------------------------
CREATE TABLE tblUnits (unit_id INT PRIMARY KEY, project_id INT, name VARCHAR(255), description TEXT);
CREATE TABLE tblCategory (id INT PRIMARY KEY, project_id INT, name VARCHAR(50), description TEXT);
CREATE TABLE tblTags (tag_id INT PRIMARY KEY, project_id INT, name VARCHAR(50), description TEXT);
CREATE TABLE tblIndexes (index_id INT PRIMARY KEY, project_id INT, name VARCHAR(255), symbol VARCHAR(255), description TEXT);
CREATE TABLE tblIndexList (
  index_list_id INT PRIMARY KEY, project_id INT, index_list_type_id INT, parent_index_list_id INT,
  name VARCHAR(255), description TEXT);
-- No primary key: a list's indices come back in the order they were added (a subset in tick order).
CREATE TABLE tblIndex_To_IndexList (index_id INT, index_list_id INT, KEY (index_list_id));
CREATE TABLE tblIndexList_to_IndexLists (index_list_id INT, child_index_list_id INT);
CREATE TABLE tblDefinitions (
  definition_id INT PRIMARY KEY, project_id INT, name VARCHAR(255), full_name VARCHAR(255),
  description TEXT, unit_id INT, symbol TEXT, category_id INT, definition_type_id INT,
  dimension INT, index_list_id1 INT, index_list_id2 INT, index_list_id3 INT);
CREATE VIEW tblDefinition AS SELECT * FROM tblDefinitions;
CREATE TABLE tblInstances (
  instance_id INT PRIMARY KEY, definition_id INT, usability_type_id INT, GUID VARCHAR(64), user_id INT,
  KEY (definition_id), KEY (GUID));
CREATE TABLE tblTag_To_Instance (tag_id INT, instance_id INT, PRIMARY KEY (instance_id, tag_id));
CREATE TABLE tblEntries (entry_id INT PRIMARY KEY, instance_id INT, distribution_id INT, guid VARCHAR(64), KEY (instance_id));
CREATE TABLE tblEntryToIndex (entry_id INT, index_id INT, dim_nr INT, PRIMARY KEY (entry_id, dim_nr));
CREATE TABLE tblValues (
  value_id INT PRIMARY KEY, entry_id INT, value_type_id INT, distribution_argument_id INT,
  value_integer INT, value_float DOUBLE, value_bool BOOLEAN, value_string TEXT, collection_id INT,
  undefined_id TINYINT, GUID VARCHAR(64), KEY (entry_id));
CREATE TABLE tblCollections (collection_id INT PRIMARY KEY, collection_type_id INT, interpolation_type_id INT, is_cyclic BOOLEAN);
CREATE TABLE tblCollectionData (collection_id INT, nr INT, value1 DOUBLE, value2 DOUBLE, PRIMARY KEY (collection_id, nr));
CREATE TABLE tblReviews (
  review_id INT PRIMARY KEY, instance_id INT, user_id INT, date_time DATETIME, is_accepted BOOLEAN, is_open BOOLEAN,
  KEY (instance_id));
CREATE TABLE tblComments (comment_id INT PRIMARY KEY, project_id INT, comment TEXT);
CREATE TABLE tblComment_To_Id (comment_id INT, id INT, idtype INT, user_id INT, date DATE, KEY (id, idtype));
CREATE TABLE tblReferences (reference_id INT PRIMARY KEY, project_id INT, name VARCHAR(255), description TEXT);
CREATE TABLE tblReference_To_Id (reference_id INT, id INT, idtype INT, user_id INT, KEY (id, idtype));
CREATE TABLE tblDocuments (document_id INT PRIMARY KEY, project_id INT, file_name VARCHAR(255), description TEXT, file_body LONGBLOB);
CREATE TABLE tblDocument_To_Id (document_id INT, id INT, idtype INT, user_id INT, KEY (id, idtype));
CREATE TABLE tblPropertyTypes (
  property_type_id INT AUTO_INCREMENT PRIMARY KEY, project_id INT, num_type_id INT, name VARCHAR(255), description TEXT);
CREATE TABLE tblPropertyValues (
  property_value_id INT AUTO_INCREMENT PRIMARY KEY,
  property_type_id INT, value_integer INT, value_float DOUBLE, value_bool BOOLEAN, value_string TEXT,
  value_GUID VARCHAR(64), value_binary LONGBLOB, collection_id INT, undefined_id TINYINT);
CREATE TABLE tblPropertyValue_To_Id (property_value_id INT, id INT, idtype INT, user_id INT, KEY (id, idtype));

-- ---------------------------------------------------------------------------------------------
-- Distribution catalogue
-- ---------------------------------------------------------------------------------------------
CREATE TABLE tblDistributionNames (name_id INT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE tblDistributions (
  distribution_id INT PRIMARY KEY, name_id INT, version INT, full_name VARCHAR(255), description TEXT, symbol VARCHAR(255));
CREATE TABLE tblDistributionArguments (
  distribution_argument_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), num_type_id INT, symbol VARCHAR(255), description TEXT);
-- No key: rows come back in the order they were written, the order of the distribution's parameters.
CREATE TABLE tblDistributionArgument_To_Distribution (distribution_argument_id INT, distribution_id INT);

-- ---------------------------------------------------------------------------------------------
-- Stored procedures and functions. Columns are always written with their table's alias, because
-- inside a routine a parameter of the same name hides an unqualified column.
-- ---------------------------------------------------------------------------------------------
DELIMITER //

-- Reserves n consecutive ids: minId..maxId.
CREATE PROCEDURE usp_AllocateIds(IN n BIGINT, OUT minId BIGINT, OUT maxId BIGINT)
BEGIN
  UPDATE tblIdPool p SET p.next_id = LAST_INSERT_ID(p.next_id + n);
  SET maxId = LAST_INSERT_ID() - 1;
  SET minId = maxId - n + 1;
END //

-- Records one event of the acting user in tblHistory.
CREATE PROCEDURE usp_AddHistory(IN p_project_id INT, IN p_related_id INT, IN p_event_type_id INT,
    IN p_text TEXT, IN p_user_id INT)
BEGIN
  INSERT INTO tblHistory (project_id, related_id, event_type_id, text, user_id, date_time)
    VALUES (p_project_id, p_related_id, p_event_type_id, p_text, p_user_id, NOW());
END //

CREATE PROCEDURE usp_AddCategory(IN id INT, IN project_id INT, IN name VARCHAR(50), IN description TEXT)
BEGIN
  INSERT INTO tblCategory (id, project_id, name, description) VALUES (id, project_id, name, description);
END //

CREATE PROCEDURE usp_AddTag(IN tag_id INT, IN project_id INT, IN name VARCHAR(50))
BEGIN
  INSERT INTO tblTags (tag_id, project_id, name) VALUES (tag_id, project_id, name);
END //

CREATE PROCEDURE usp_AddTagToInstance(IN instance_id INT, IN tag_id INT)
BEGIN
  INSERT INTO tblTag_To_Instance (tag_id, instance_id) VALUES (tag_id, instance_id);
END //

CREATE PROCEDURE usp_DeleteTagsFromInstance(IN instance_id INT)
BEGIN
  DELETE FROM tblTag_To_Instance WHERE tblTag_To_Instance.instance_id = instance_id;
END //

CREATE PROCEDURE usp_AddIndex(IN id INT, IN name VARCHAR(255), IN project_id INT)
BEGIN
  INSERT INTO tblIndexes (index_id, project_id, name) VALUES (id, project_id, name);
END //

CREATE PROCEDURE usp_AddIndexList(IN id INT, IN index_list_type_id INT, IN parent_index_list_id INT,
    IN name VARCHAR(255), IN description TEXT, IN project_id INT)
BEGIN
  INSERT INTO tblIndexList (index_list_id, project_id, index_list_type_id, parent_index_list_id, name, description)
    VALUES (id, project_id, index_list_type_id, parent_index_list_id, name, description);
END //

-- Refused while a definition uses the list.
CREATE PROCEDURE usp_DeleteIndexList(IN index_list_id INT, IN user_id INT)
BEGIN
  DECLARE v_project INT;
  DECLARE v_name VARCHAR(255);
  IF EXISTS (SELECT 1 FROM tblDefinitions d WHERE index_list_id IN (d.index_list_id1, d.index_list_id2, d.index_list_id3)) THEN
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'The index list is used by a definition';
  END IF;
  SELECT l.project_id, l.name INTO v_project, v_name FROM tblIndexList l WHERE l.index_list_id = index_list_id;
  DELETE FROM tblIndex_To_IndexList WHERE tblIndex_To_IndexList.index_list_id = index_list_id;
  DELETE FROM tblIndexList WHERE tblIndexList.index_list_id = index_list_id;
  CALL usp_AddHistory(v_project, index_list_id, 4, v_name, user_id);
END //

-- The definition's index lists as rows (index_list_id, dim_nr), dim_nr counting from 1.
CREATE PROCEDURE usp_SelectIndexLists(IN definition_id INT)
BEGIN
  SELECT d.index_list_id1 AS index_list_id, 1 AS dim_nr FROM tblDefinitions d
    WHERE d.definition_id = definition_id AND d.index_list_id1 IS NOT NULL
  UNION ALL
  SELECT d.index_list_id2, 2 FROM tblDefinitions d
    WHERE d.definition_id = definition_id AND d.index_list_id2 IS NOT NULL
  UNION ALL
  SELECT d.index_list_id3, 3 FROM tblDefinitions d
    WHERE d.definition_id = definition_id AND d.index_list_id3 IS NOT NULL
  ORDER BY dim_nr;
END //

CREATE PROCEDURE usp_AddDefinition(IN id INT, IN project_id INT, IN user_id INT, IN name VARCHAR(255),
    IN dimension INT, IN index_list_id1 INT, IN index_list_id2 INT, IN index_list_id3 INT,
    IN full_name VARCHAR(255), IN symbol TEXT, IN description TEXT, IN definition_type_id INT,
    IN unit_id INT, IN category_id INT)
BEGIN
  INSERT INTO tblDefinitions (definition_id, project_id, name, full_name, description, unit_id, symbol,
      category_id, definition_type_id, dimension, index_list_id1, index_list_id2, index_list_id3)
    VALUES (id, project_id, name, full_name, description, unit_id, symbol,
      category_id, definition_type_id, dimension, index_list_id1, index_list_id2, index_list_id3);
  CALL usp_AddHistory(project_id, id, 1, name, user_id);
END //

CREATE PROCEDURE usp_ModifyDefinition(IN definition_id INT, IN name VARCHAR(255), IN dimension INT,
    IN index_list_id1 INT, IN index_list_id2 INT, IN index_list_id3 INT, IN full_name VARCHAR(255),
    IN symbol TEXT, IN category_id INT, IN description TEXT, IN unit_id INT, IN user_id INT)
BEGIN
  UPDATE tblDefinitions d SET d.name = name, d.dimension = dimension, d.index_list_id1 = index_list_id1,
      d.index_list_id2 = index_list_id2, d.index_list_id3 = index_list_id3, d.full_name = full_name,
      d.symbol = symbol, d.category_id = category_id, d.description = description, d.unit_id = unit_id
    WHERE d.definition_id = definition_id;
  CALL usp_AddHistory((SELECT d.project_id FROM tblDefinitions d WHERE d.definition_id = definition_id),
      definition_id, 2, name, user_id);
END //

-- Deletes the definition with its instances, their entries and values.
CREATE PROCEDURE usp_DeleteDefinition(IN definition_id INT, IN user_id INT)
BEGIN
  DECLARE v_project INT;
  DECLARE v_name VARCHAR(255);
  SELECT d.project_id, d.name INTO v_project, v_name FROM tblDefinitions d WHERE d.definition_id = definition_id;
  DELETE v FROM tblValues v JOIN tblEntries e ON e.entry_id = v.entry_id
    JOIN tblInstances i ON i.instance_id = e.instance_id WHERE i.definition_id = definition_id;
  DELETE x FROM tblEntryToIndex x JOIN tblEntries e ON e.entry_id = x.entry_id
    JOIN tblInstances i ON i.instance_id = e.instance_id WHERE i.definition_id = definition_id;
  DELETE e FROM tblEntries e JOIN tblInstances i ON i.instance_id = e.instance_id WHERE i.definition_id = definition_id;
  DELETE t FROM tblTag_To_Instance t JOIN tblInstances i ON i.instance_id = t.instance_id WHERE i.definition_id = definition_id;
  DELETE r FROM tblReviews r JOIN tblInstances i ON i.instance_id = r.instance_id WHERE i.definition_id = definition_id;
  DELETE FROM tblInstances WHERE tblInstances.definition_id = definition_id;
  DELETE FROM tblDefinitions WHERE tblDefinitions.definition_id = definition_id;
  CALL usp_AddHistory(v_project, definition_id, 3, v_name, user_id);
END //

CREATE PROCEDURE usp_addInstance(IN instance_id INT, IN definition_id INT, IN guid VARCHAR(64),
    IN usability_type_id INT, IN user_id INT)
BEGIN
  INSERT INTO tblInstances (instance_id, definition_id, usability_type_id, GUID, user_id)
    VALUES (instance_id, definition_id, usability_type_id, guid, user_id);
  CALL usp_AddHistory((SELECT d.project_id FROM tblDefinitions d WHERE d.definition_id = definition_id),
      instance_id, 5, (SELECT d.name FROM tblDefinitions d WHERE d.definition_id = definition_id), user_id);
END //

-- With the flag set the instance is only marked as deleted (usability type 0), else it is deleted
-- with its entries and values.
CREATE PROCEDURE usp_DeleteInstance(IN instance_id INT, IN flag_hide_but_not_delete BOOLEAN, IN user_id INT)
BEGIN
  DECLARE v_project INT;
  DECLARE v_name VARCHAR(255);
  SELECT d.project_id, d.name INTO v_project, v_name
    FROM tblInstances i JOIN tblDefinitions d ON d.definition_id = i.definition_id WHERE i.instance_id = instance_id;
  IF flag_hide_but_not_delete THEN
    UPDATE tblInstances i SET i.usability_type_id = 0 WHERE i.instance_id = instance_id;
    CALL usp_AddHistory(v_project, instance_id, 7, v_name, user_id);
  ELSE
    DELETE v FROM tblValues v JOIN tblEntries e ON e.entry_id = v.entry_id WHERE e.instance_id = instance_id;
    DELETE x FROM tblEntryToIndex x JOIN tblEntries e ON e.entry_id = x.entry_id WHERE e.instance_id = instance_id;
    DELETE FROM tblEntries WHERE tblEntries.instance_id = instance_id;
    DELETE FROM tblTag_To_Instance WHERE tblTag_To_Instance.instance_id = instance_id;
    DELETE FROM tblReviews WHERE tblReviews.instance_id = instance_id;
    DELETE FROM tblInstances WHERE tblInstances.instance_id = instance_id;
    CALL usp_AddHistory(v_project, instance_id, 6, v_name, user_id);
  END IF;
END //

CREATE FUNCTION usp_ModifyInstanceUsabilityType(instance_id INT, usability_type_id INT, user_id INT) RETURNS INT
MODIFIES SQL DATA
BEGIN
  UPDATE tblInstances i SET i.usability_type_id = usability_type_id WHERE i.instance_id = instance_id;
  INSERT INTO tblHistory (project_id, related_id, event_type_id, text, user_id, date_time)
    SELECT d.project_id, instance_id, 8, CONCAT(d.name, ': ', u.name), user_id, NOW()
      FROM tblInstances i JOIN tblDefinitions d ON d.definition_id = i.definition_id
        LEFT JOIN tblUsabilityTypes u ON u.usability_type_id = usability_type_id
      WHERE i.instance_id = instance_id;
  RETURN 0;
END //

-- An entry and its indices (tblEntryToIndex: one row per given index, dim_nr counting from 1).
CREATE PROCEDURE usp_addEntry(IN dimensions INT, IN entry_id INT, IN instance_id INT,
    IN index1Id INT, IN index2Id INT, IN index3Id INT, IN GUID VARCHAR(64))
BEGIN
  INSERT INTO tblEntries (entry_id, instance_id, distribution_id, guid) VALUES (entry_id, instance_id, NULL, GUID);
  IF dimensions > 0 AND index1Id IS NOT NULL THEN
    INSERT INTO tblEntryToIndex (entry_id, index_id, dim_nr) VALUES (entry_id, index1Id, 1);
  END IF;
  IF dimensions > 1 AND index2Id IS NOT NULL THEN
    INSERT INTO tblEntryToIndex (entry_id, index_id, dim_nr) VALUES (entry_id, index2Id, 2);
  END IF;
  IF dimensions > 2 AND index3Id IS NOT NULL THEN
    INSERT INTO tblEntryToIndex (entry_id, index_id, dim_nr) VALUES (entry_id, index3Id, 3);
  END IF;
END //

CREATE PROCEDURE usp_SelectEntry(IN entry_id INT)
BEGIN
  SELECT e.entry_id, e.instance_id, x1.index_id AS index_id1, x2.index_id AS index_id2,
      x3.index_id AS index_id3, e.distribution_id, e.guid
    FROM tblEntries e
      LEFT JOIN tblEntryToIndex x1 ON x1.entry_id = e.entry_id AND x1.dim_nr = 1
      LEFT JOIN tblEntryToIndex x2 ON x2.entry_id = e.entry_id AND x2.dim_nr = 2
      LEFT JOIN tblEntryToIndex x3 ON x3.entry_id = e.entry_id AND x3.dim_nr = 3
    WHERE e.entry_id = entry_id;
END //

-- The entry of the instance whose indices are exactly the given ones (NULL for a missing index).
CREATE PROCEDURE usp_SelectEntryByIndices(IN dimension INT, IN instance_id INT,
    IN index1Id INT, IN index2Id INT, IN index3Id INT)
BEGIN
  SELECT e.entry_id
    FROM tblEntries e
      LEFT JOIN tblEntryToIndex x1 ON x1.entry_id = e.entry_id AND x1.dim_nr = 1
      LEFT JOIN tblEntryToIndex x2 ON x2.entry_id = e.entry_id AND x2.dim_nr = 2
      LEFT JOIN tblEntryToIndex x3 ON x3.entry_id = e.entry_id AND x3.dim_nr = 3
    WHERE e.instance_id = instance_id AND x1.index_id <=> IF(dimension > 0, index1Id, NULL)
      AND x2.index_id <=> IF(dimension > 1, index2Id, NULL) AND x3.index_id <=> IF(dimension > 2, index3Id, NULL);
END //

CREATE PROCEDURE usp_AddDistributionToEntry(IN entry_id INT, IN distribution_id INT)
BEGIN
  UPDATE tblEntries e SET e.distribution_id = distribution_id WHERE e.entry_id = entry_id;
END //

CREATE PROCEDURE usp_AddValueFloat(IN id INT, IN entry_id INT, IN value_type_id INT, IN distribution_arg_id INT,
    IN value DOUBLE, IN undefined_id TINYINT, IN guid VARCHAR(64))
BEGIN
  INSERT INTO tblValues (value_id, entry_id, value_type_id, distribution_argument_id, value_float, undefined_id, GUID)
    VALUES (id, entry_id, value_type_id, distribution_arg_id, value, undefined_id, guid);
END //

CREATE PROCEDURE usp_AddValueInteger(IN id INT, IN entry_id INT, IN value_type_id INT, IN distribution_arg_id INT,
    IN value INT, IN guid VARCHAR(64))
BEGIN
  INSERT INTO tblValues (value_id, entry_id, value_type_id, distribution_argument_id, value_integer, GUID)
    VALUES (id, entry_id, value_type_id, distribution_arg_id, value, guid);
END //

CREATE PROCEDURE usp_AddValueBool(IN id INT, IN entry_id INT, IN value_type_id INT, IN distribution_arg_id INT,
    IN value BOOLEAN, IN guid VARCHAR(64))
BEGIN
  INSERT INTO tblValues (value_id, entry_id, value_type_id, distribution_argument_id, value_bool, GUID)
    VALUES (id, entry_id, value_type_id, distribution_arg_id, value, guid);
END //

CREATE PROCEDURE usp_AddValueString(IN id INT, IN entry_id INT, IN value_type_id INT, IN distribution_arg_id INT,
    IN value TEXT, IN guid VARCHAR(64))
BEGIN
  INSERT INTO tblValues (value_id, entry_id, value_type_id, distribution_argument_id, value_string, GUID)
    VALUES (id, entry_id, value_type_id, distribution_arg_id, value, guid);
END //

CREATE PROCEDURE usp_AddValueCollection(IN id INT, IN entry_id INT, IN value_type_id INT, IN distribution_arg_id INT,
    IN collection_id INT, IN guid VARCHAR(64))
BEGIN
  INSERT INTO tblValues (value_id, entry_id, value_type_id, distribution_argument_id, collection_id, GUID)
    VALUES (id, entry_id, value_type_id, distribution_arg_id, collection_id, guid);
END //

CREATE PROCEDURE usp_UpdateValueFloat(IN value_id INT, IN value DOUBLE, IN undefined_id TINYINT)
BEGIN
  UPDATE tblValues v SET v.value_float = value, v.undefined_id = undefined_id WHERE v.value_id = value_id;
END //

CREATE PROCEDURE usp_UpdateValueInteger(IN value_id INT, IN value INT)
BEGIN
  UPDATE tblValues v SET v.value_integer = value WHERE v.value_id = value_id;
END //

CREATE PROCEDURE usp_UpdateValueBool(IN value_id INT, IN value BOOLEAN)
BEGIN
  UPDATE tblValues v SET v.value_bool = value WHERE v.value_id = value_id;
END //

CREATE PROCEDURE usp_UpdateValueString(IN value_id INT, IN value TEXT)
BEGIN
  UPDATE tblValues v SET v.value_string = value WHERE v.value_id = value_id;
END //

CREATE PROCEDURE usp_UpdateValueCollection(IN value_id INT, IN value INT)
BEGIN
  UPDATE tblValues v SET v.collection_id = value WHERE v.value_id = value_id;
END //

CREATE PROCEDURE usp_DeleteValue(IN value_id INT)
BEGIN
  DELETE FROM tblValues WHERE tblValues.value_id = value_id;
END //

CREATE PROCEDURE usp_AddDocument(IN id INT, IN project_id INT, IN file_name VARCHAR(255), IN description TEXT,
    IN file_body LONGBLOB)
BEGIN
  INSERT INTO tblDocuments (document_id, project_id, file_name, description, file_body)
    VALUES (id, project_id, file_name, description, file_body);
END //

-- Deletes everything of the project but the project itself and its users' roles.
CREATE FUNCTION usp_AdmDeleteAllDataForProject(project_id INT) RETURNS INT
MODIFIES SQL DATA
BEGIN
  DELETE v FROM tblValues v JOIN tblEntries e ON e.entry_id = v.entry_id JOIN tblInstances i ON i.instance_id = e.instance_id
    JOIN tblDefinitions d ON d.definition_id = i.definition_id WHERE d.project_id = project_id;
  DELETE x FROM tblEntryToIndex x JOIN tblEntries e ON e.entry_id = x.entry_id JOIN tblInstances i ON i.instance_id = e.instance_id
    JOIN tblDefinitions d ON d.definition_id = i.definition_id WHERE d.project_id = project_id;
  DELETE e FROM tblEntries e JOIN tblInstances i ON i.instance_id = e.instance_id
    JOIN tblDefinitions d ON d.definition_id = i.definition_id WHERE d.project_id = project_id;
  DELETE r FROM tblReviews r JOIN tblInstances i ON i.instance_id = r.instance_id
    JOIN tblDefinitions d ON d.definition_id = i.definition_id WHERE d.project_id = project_id;
  DELETE t FROM tblTag_To_Instance t JOIN tblTags g ON g.tag_id = t.tag_id WHERE g.project_id = project_id;
  DELETE i FROM tblInstances i JOIN tblDefinitions d ON d.definition_id = i.definition_id WHERE d.project_id = project_id;
  DELETE FROM tblDefinitions WHERE tblDefinitions.project_id = project_id;
  DELETE x FROM tblIndex_To_IndexList x JOIN tblIndexList l ON l.index_list_id = x.index_list_id WHERE l.project_id = project_id;
  DELETE FROM tblIndexList WHERE tblIndexList.project_id = project_id;
  DELETE FROM tblIndexes WHERE tblIndexes.project_id = project_id;
  DELETE FROM tblTags WHERE tblTags.project_id = project_id;
  DELETE FROM tblUnits WHERE tblUnits.project_id = project_id;
  DELETE FROM tblCategory WHERE tblCategory.project_id = project_id;
  DELETE x FROM tblComment_To_Id x JOIN tblComments c ON c.comment_id = x.comment_id WHERE c.project_id = project_id;
  DELETE FROM tblComments WHERE tblComments.project_id = project_id;
  DELETE x FROM tblReference_To_Id x JOIN tblReferences r ON r.reference_id = x.reference_id WHERE r.project_id = project_id;
  DELETE FROM tblReferences WHERE tblReferences.project_id = project_id;
  DELETE x FROM tblDocument_To_Id x JOIN tblDocuments c ON c.document_id = x.document_id WHERE c.project_id = project_id;
  DELETE FROM tblDocuments WHERE tblDocuments.project_id = project_id;
  DELETE x FROM tblPropertyValue_To_Id x JOIN tblPropertyValues v ON v.property_value_id = x.property_value_id
    JOIN tblPropertyTypes t ON t.property_type_id = v.property_type_id WHERE t.project_id = project_id;
  DELETE v FROM tblPropertyValues v JOIN tblPropertyTypes t ON t.property_type_id = v.property_type_id WHERE t.project_id = project_id;
  DELETE FROM tblPropertyTypes WHERE tblPropertyTypes.project_id = project_id;
  DELETE FROM tblHistory WHERE tblHistory.project_id = project_id;
  RETURN 0;
END //

DELIMITER ;

-- ---------------------------------------------------------------------------------------------
-- Rows needed from the first start. Enum-backed types are numbered by position.
-- ---------------------------------------------------------------------------------------------
INSERT INTO tblIdPool VALUES (1);
INSERT INTO tblNumTypes VALUES (0, 'Double'), (1, 'Integer'), (2, 'String'), (3, 'Boolean'), (4, 'Collection');
INSERT INTO tblUndefinedTypes VALUES (0, 'Undefined'), (1, 'Positive infinity'), (2, 'Negative infinity');
INSERT INTO tblIdTypes VALUES (1, 'Project'), (2, 'Definition'), (3, 'Instance'), (4, 'Entry'), (5, 'Value'),
  (8, 'Index list'), (9, 'Index'), (10, 'Tag'), (11, 'Review');
INSERT INTO tblIndexListTypes VALUES (0, 'NONE'), (1, 'SUBSET'), (2, 'MAPPED');
INSERT INTO tblCollectionTypes VALUES (0, 'List'), (1, 'Set'), (2, 'Map'), (3, 'Time series');
INSERT INTO tblCollectionInterpolationTypes VALUES (0, 'Interpolation-Extrapolation'),
  (1, 'Interpolation-Use End Values'), (2, 'Use Input Nearest'), (3, 'Use Input Below'), (4, 'Use Input Above');
INSERT INTO tblDefinitionTypes VALUES (0, 'Parameter');
INSERT INTO tblUsabilityTypes VALUES (0, 'Deleted', 'Deleted'), (1, 'Draft', 'Draft, not reviewed'),
  (2, 'Under revision', 'Sent to a reviewer'), (3, 'Returned from revision', 'Reviewed, back from the reviewer'),
  (4, 'Rejected', 'Rejected'), (5, 'Accepted', 'Accepted for use');
INSERT INTO tblEventsTypes VALUES (1, 'Definition created', 'A definition was created'),
  (2, 'Definition modified', 'A definition was changed'), (3, 'Definition deleted', 'A definition was deleted'),
  (4, 'Index list deleted', 'An index list was deleted'), (5, 'Instance created', 'An instance was created'),
  (6, 'Instance deleted', 'An instance was deleted'), (7, 'Instance hidden', 'An instance was marked as deleted'),
  (8, 'Usability changed', 'The usability of an instance was changed');
INSERT INTO tblValueTypes VALUES (1, 'Value', 0, 'The value'), (2, 'Min', 0, 'The smallest value'),
  (3, 'Max', 0, 'The largest value'), (4, 'Lookup data', 4, 'A collection of values');
INSERT INTO tblRoles VALUES (0, 'Guest', 'Reads the project'), (1, 'Operator', 'Reads and edits the project'),
  (2, 'Reviewer', 'Reviews instances'), (3, 'Administrator', 'Manages the project');

-- The distribution catalogue: the distributions of the math library's DistributionParser, in the
-- order of PopulateDatabaseScriptGenerator.addDistributions, numbered from 0. Id 0
-- needs NO_AUTO_VALUE_ON_ZERO in tblDistributionArguments (AUTO_INCREMENT).
SET SESSION sql_mode = CONCAT(@@sql_mode, ',NO_AUTO_VALUE_ON_ZERO');
INSERT INTO tblDistributionNames VALUES
  (0, 'Alpha(alpha,beta)'),
  (1, 'Anglit(mu,s)'),
  (2, 'Arcsine(min,max)'),
  (3, 'Asymmetric Laplace(mu,sigma,kappa)'),
  (4, 'Asymmetric double exponential(mu,phi,kappa)'),
  (5, 'Bernoulli(p)'),
  (6, 'Beta(alpha,beta)'),
  (7, 'Beta general(alpha1,alpha2,min,max)'),
  (8, 'Beta-binomial(n,alpha,beta)'),
  (9, 'Beta-geometric(alpha,beta)'),
  (10, 'Beta-negative binomial(r,alpha,beta)'),
  (11, 'PERT(min,mode,max)'),
  (12, 'Binomial(n,p)'),
  (13, 'Birnbaum-Saunders(alpha,beta)'),
  (14, 'Bradford(c,min,max)'),
  (15, 'Burr(c,k,scale)'),
  (16, 'Cauchy(x,gamma)'),
  (17, 'Chi(k)'),
  (18, 'Chi-squared(v)'),
  (19, 'Raised cosine(mu,s)'),
  (20, 'Dagum(p,a,b)'),
  (21, 'Delaporte(alpha,beta,lambda)'),
  (22, 'Discrete uniform(values,inorder,pos)'),
  (23, 'Error function(h)'),
  (24, 'Erlang(m,beta)'),
  (25, 'Exponential(lambda)'),
  (26, 'Gumbel maximum(a,b)'),
  (27, 'Gumbel minimum(a,b)'),
  (28, 'Fatigue life(alpha,beta,gamma)'),
  (29, 'F(v1,v2)'),
  (30, 'Fisk(alpha,beta,gamma)'),
  (31, 'Gamma(alpha,beta)'),
  (32, 'General(min,max,values)'),
  (33, 'Generalized extreme value(mu,sigma,k)'),
  (34, 'Generalized Pareto(mu,sigma,k)'),
  (35, 'Geometric(p)'),
  (36, 'Gompertz(eta,b)'),
  (37, 'Histogram(min,max,values)'),
  (38, 'Hyperbolic secant(mu,sigma)'),
  (39, 'Hypergeometric(n,r,m)'),
  (40, 'Inverse gamma(alpha,beta)'),
  (41, 'Inverse Gaussian(mu,lambda)'),
  (42, 'Inverse hypergeometric(n,r,m)'),
  (43, 'Johnson SB(gamma,delta,epsilon,lambda)'),
  (44, 'Johnson SU(gamma,delta,epsilon,lambda)'),
  (45, 'Kumaraswamy(alpha1,alpha2,min,max)'),
  (46, 'Laplace(mu,sigma)'),
  (47, 'Levy(mu,c)'),
  (48, 'Log-beta(alpha,beta)'),
  (49, 'Lognormal(mu,sigma)'),
  (50, 'Lognormal from mean(mean,sd)'),
  (51, 'Lognormal from geometric mean(gm,gsd)'),
  (52, 'Lognormal from percentiles(p1,x1,p2,x2)'),
  (53, 'Shifted lognormal(mu,sigma,theta)'),
  (54, 'Log-triangular(min,mode,max)'),
  (55, 'Log-uniform(min,max)'),
  (56, 'Logarithmic(p)'),
  (57, 'Logistic(mu,s)'),
  (58, 'Maxwell(a)'),
  (59, 'Nakagami(nu,scale)'),
  (60, 'Negative binomial(r,p)'),
  (61, 'Noncentral chi-squared(v,lambda)'),
  (62, 'Normal(mu,sigma)'),
  (63, 'Normal from percentiles(p1,x1,p2,x2)'),
  (64, 'Normal from variance(mu,sigma2)'),
  (65, 'Pareto(theta,a)'),
  (66, 'Pareto II(b,q)'),
  (67, 'Pearson V(alpha,beta)'),
  (68, 'Pearson VI(alpha1,alpha2,beta)'),
  (69, 'Point(value)'),
  (70, 'Poisson(lambda,t)'),
  (71, 'Polya(alpha,beta)'),
  (72, 'Power(k)'),
  (73, 'Power function(alpha,min,max)'),
  (74, 'Modified PERT(min,mode,max,w)'),
  (75, 'Quadratic(a,b)'),
  (76, 'Rayleigh(sigma)'),
  (77, 'Reciprocal(min,max)'),
  (78, 'Rice(nu,sigma)'),
  (79, 'Semicircular(min,max)'),
  (80, 'Student t(nu)'),
  (81, 'Trapezoidal(a,b,c,d)'),
  (82, 'Triangular(min,mode,max)'),
  (83, 'Triangular from percentiles(bottom,mode,top,p1,p2)'),
  (84, 'Truncated normal(mu,sigma,min,max)'),
  (85, 'Two-sided power(min,mode,max,k)'),
  (86, 'U-quadratic(a,b)'),
  (87, 'Uniform(min,max)'),
  (88, 'Weibull(alpha,beta)'),
  (89, 'Three-parameter Weibull(alpha,beta,gamma)'),
  (90, 'Student t location-scale(mu,sigma,nu)');
INSERT INTO tblDistributions VALUES
  (0, 0, 1, 'Alpha', 'Alpha distribution', 'alpha'),
  (1, 1, 1, 'Anglit', 'Anglit distribution', 'anglit'),
  (2, 2, 1, 'Arcsine', 'Arcsine distribution', 'arcsin'),
  (3, 3, 1, 'Asymmetric Laplace', 'Asymmetric Laplace distribution', 'ald'),
  (4, 4, 1, 'Asymmetric double exponential', 'Asymmetric double exponential distribution', 'ade'),
  (5, 5, 1, 'Bernoulli', 'Bernoulli distribution', 'bern'),
  (6, 6, 1, 'Beta', 'Beta distribution', 'beta'),
  (7, 7, 1, 'Beta general', 'Beta distribution scaled to [min, max]', 'betageneral'),
  (8, 8, 1, 'Beta-binomial', 'Beta-binomial distribution', 'betabino'),
  (9, 9, 1, 'Beta-geometric', 'Beta-geometric distribution', 'betageo'),
  (10, 10, 1, 'Beta-negative binomial', 'Beta-negative binomial distribution', 'betanegbino'),
  (11, 11, 1, 'PERT', 'PERT distribution', 'pert'),
  (12, 12, 1, 'Binomial', 'Binomial distribution', 'bino'),
  (13, 13, 1, 'Birnbaum-Saunders', 'Birnbaum-Saunders distribution', 'bisa'),
  (14, 14, 1, 'Bradford', 'Bradford distribution', 'brad'),
  (15, 15, 1, 'Burr', 'Burr distribution', 'burr'),
  (16, 16, 1, 'Cauchy', 'Cauchy distribution', 'cauchy'),
  (17, 17, 1, 'Chi', 'Chi distribution', 'chi'),
  (18, 18, 1, 'Chi-squared', 'Chi-squared distribution', 'chi2'),
  (19, 19, 1, 'Raised cosine', 'Raised cosine distribution', 'cosine'),
  (20, 20, 1, 'Dagum', 'Dagum distribution', 'dagum'),
  (21, 21, 1, 'Delaporte', 'Delaporte distribution', 'delaporte'),
  (22, 22, 1, 'Discrete uniform', 'Each listed value equally likely; in order, the values are taken one after the other from pos', 'unid'),
  (23, 23, 1, 'Error function', 'Error function distribution', 'erf'),
  (24, 24, 1, 'Erlang', 'Erlang distribution', 'erl'),
  (25, 25, 1, 'Exponential', 'Exponential distribution', 'exp'),
  (26, 26, 1, 'Gumbel maximum', 'Extreme value distribution of maxima', 'ev'),
  (27, 27, 1, 'Gumbel minimum', 'Extreme value distribution of minima', 'evmin'),
  (28, 28, 1, 'Fatigue life', 'Fatigue life distribution', 'fali'),
  (29, 29, 1, 'F', 'F distribution', 'f'),
  (30, 30, 1, 'Fisk', 'Log-logistic distribution', 'fisk'),
  (31, 31, 1, 'Gamma', 'Gamma distribution', 'gam'),
  (32, 32, 1, 'General', 'Density proportional to the listed heights at equally spaced points from min to max, linear between them', 'general'),
  (33, 33, 1, 'Generalized extreme value', 'Generalized extreme value distribution', 'gev'),
  (34, 34, 1, 'Generalized Pareto', 'Generalized Pareto distribution', 'gp'),
  (35, 35, 1, 'Geometric', 'Geometric distribution', 'geo'),
  (36, 36, 1, 'Gompertz', 'Gompertz distribution', 'gom'),
  (37, 37, 1, 'Histogram', 'Equally wide bins from min to max with probabilities proportional to the listed values', 'histogrm'),
  (38, 38, 1, 'Hyperbolic secant', 'Hyperbolic secant distribution', 'hyse'),
  (39, 39, 1, 'Hypergeometric', 'Successes in n draws without replacement from m items of which r are successes', 'hyge'),
  (40, 40, 1, 'Inverse gamma', 'Inverse gamma distribution', 'invgam'),
  (41, 41, 1, 'Inverse Gaussian', 'Inverse Gaussian distribution', 'invg'),
  (42, 42, 1, 'Inverse hypergeometric', 'Failures before the n-th success when drawing without replacement from m items of which r are successes', 'invhyge'),
  (43, 43, 1, 'Johnson SB', 'Johnson SB distribution', 'jsb'),
  (44, 44, 1, 'Johnson SU', 'Johnson SU distribution', 'jsu'),
  (45, 45, 1, 'Kumaraswamy', 'Kumaraswamy distribution', 'kuma'),
  (46, 46, 1, 'Laplace', 'Laplace distribution', 'laplace'),
  (47, 47, 1, 'Levy', 'Levy distribution', 'levy'),
  (48, 48, 1, 'Log-beta', 'Distribution of -ln X where X is beta distributed', 'logb'),
  (49, 49, 1, 'Lognormal', 'Lognormal distribution; mu and sigma of the logarithm', 'logn'),
  (50, 50, 1, 'Lognormal from mean', 'Lognormal distribution given its arithmetic mean and standard deviation', 'logn2'),
  (51, 51, 1, 'Lognormal from geometric mean', 'Lognormal distribution given its geometric mean and geometric standard deviation', 'logn3'),
  (52, 52, 1, 'Lognormal from percentiles', 'Lognormal distribution through two percentiles', 'Logn4'),
  (53, 53, 1, 'Shifted lognormal', 'Lognormal distribution shifted by theta', 'logn5'),
  (54, 54, 1, 'Log-triangular', 'Log-triangular distribution', 'logt'),
  (55, 55, 1, 'Log-uniform', 'Log-uniform distribution', 'logu'),
  (56, 56, 1, 'Logarithmic', 'Logarithmic distribution', 'logar'),
  (57, 57, 1, 'Logistic', 'Logistic distribution', 'logistic'),
  (58, 58, 1, 'Maxwell', 'Maxwell distribution', 'maxwell'),
  (59, 59, 1, 'Nakagami', 'Nakagami distribution', 'nakagami'),
  (60, 60, 1, 'Negative binomial', 'Negative binomial distribution', 'negbin'),
  (61, 61, 1, 'Noncentral chi-squared', 'Noncentral chi-squared distribution', 'ncx2'),
  (62, 62, 1, 'Normal', 'Normal distribution', 'norm'),
  (63, 63, 1, 'Normal from percentiles', 'Normal distribution through two percentiles', 'norm2'),
  (64, 64, 1, 'Normal from variance', 'Normal distribution given its mean and variance', 'norm3'),
  (65, 65, 1, 'Pareto', 'Pareto distribution', 'pareto'),
  (66, 66, 1, 'Pareto II', 'Pareto II distribution', 'pareto2'),
  (67, 67, 1, 'Pearson V', 'Pearson V distribution', 'pearson5'),
  (68, 68, 1, 'Pearson VI', 'Pearson VI distribution', 'pearson6'),
  (69, 69, 1, 'Point', 'All probability at one value', 'Point'),
  (70, 70, 1, 'Poisson', 'Poisson distribution with rate lambda over time t', 'poiss'),
  (71, 71, 1, 'Polya', 'Polya distribution', 'polya'),
  (72, 72, 1, 'Power', 'Power distribution', 'pow'),
  (73, 73, 1, 'Power function', 'Power function distribution', 'powfunc'),
  (74, 74, 1, 'Modified PERT', 'Modified PERT distribution', 'pg'),
  (75, 75, 1, 'Quadratic', 'Quadratic distribution', 'quad'),
  (76, 76, 1, 'Rayleigh', 'Rayleigh distribution', 'rayl'),
  (77, 77, 1, 'Reciprocal', 'Reciprocal distribution', 'recipr'),
  (78, 78, 1, 'Rice', 'Rice distribution', 'rice'),
  (79, 79, 1, 'Semicircular', 'Semicircular distribution', 'semicircular'),
  (80, 80, 1, 'Student t', 'Student t distribution', 't'),
  (81, 81, 1, 'Trapezoidal', 'Trapezoidal distribution', 'tra'),
  (82, 82, 1, 'Triangular', 'Triangular distribution', 'triang'),
  (83, 83, 1, 'Triangular from percentiles', 'Triangular distribution given the values bottom and top of its percentiles p1 and p2', 'trigen'),
  (84, 84, 1, 'Truncated normal', 'Truncated normal distribution', 'normtrunc'),
  (85, 85, 1, 'Two-sided power', 'Two-sided power distribution', 'tsp'),
  (86, 86, 1, 'U-quadratic', 'U-quadratic distribution', 'uquad'),
  (87, 87, 1, 'Uniform', 'Uniform distribution', 'unif'),
  (88, 88, 1, 'Weibull', 'Weibull distribution', 'wbl'),
  (89, 89, 1, 'Three-parameter Weibull', 'Three-parameter Weibull distribution', 'wbl3p'),
  (90, 90, 1, 'Student t location-scale', 'Student t location-scale distribution', 'tls');
INSERT INTO tblDistributionArguments VALUES
  (0, 'Truncation maximum', 0, 'trmax', 'Upper truncation limit'),
  (1, 'Truncation minimum', 0, 'trmin', 'Lower truncation limit'),
  (2, 'Alpha', 0, 'alpha', 'Shape parameter alpha'),
  (3, 'Beta', 0, 'beta', 'Shape or scale parameter beta'),
  (4, 'T', 0, 't', 'Time or exposure t'),
  (5, 'S', 0, 's', 'Scale parameter s'),
  (6, 'Mu', 0, 'mu', 'Location parameter mu'),
  (7, 'Sigma', 0, 'sigma', 'Scale parameter sigma'),
  (8, 'P', 0, 'p', 'Probability p'),
  (9, 'Phi', 0, 'phi', 'Scale parameter phi'),
  (10, 'Kappa', 0, 'kappa', 'Asymmetry parameter kappa'),
  (11, 'Min', 0, 'min', 'Minimum'),
  (12, 'Max', 0, 'max', 'Maximum'),
  (13, 'N', 1, 'n', 'Count n'),
  (14, 'A', 0, 'a', 'Bound, location or scale parameter a'),
  (15, 'B', 0, 'b', 'Bound or scale parameter b'),
  (16, 'C', 0, 'c', 'Bound, shape or scale parameter c'),
  (17, 'Lambda', 0, 'lambda', 'Rate, scale or noncentrality parameter lambda'),
  (18, 'Gamma', 0, 'gamma', 'Scale, shape or location parameter gamma'),
  (19, 'D', 0, 'd', 'Bound d'),
  (20, 'Mode', 0, 'mode', 'Most likely value'),
  (21, 'Scale', 0, 'scale', 'Scale parameter'),
  (22, 'V', 0, 'v', 'Degrees of freedom v'),
  (23, 'K', 0, 'k', 'Shape parameter or degrees of freedom k'),
  (24, 'H', 0, 'h', 'Precision h'),
  (25, 'M', 1, 'm', 'Count m'),
  (26, 'V 1', 0, 'v1', 'Numerator degrees of freedom'),
  (27, 'V 2', 0, 'v2', 'Denominator degrees of freedom'),
  (28, 'X', 0, 'x', 'Location x'),
  (29, 'Theta', 0, 'theta', 'Shape or location parameter theta'),
  (30, 'Eta', 0, 'eta', 'Shape parameter eta'),
  (31, 'Epsilon', 0, 'epsilon', 'Location parameter epsilon'),
  (32, 'Mean', 0, 'mean', 'Arithmetic mean'),
  (33, 'Standard deviation', 0, 'sd', 'Arithmetic standard deviation'),
  (34, 'Sigma squared', 0, 'sigma2', 'Variance'),
  (35, 'Geometric mean', 0, 'gm', 'Geometric mean'),
  (36, 'Geometric standard deviation', 0, 'gsd', 'Geometric standard deviation'),
  (37, 'P 1', 0, 'p1', 'Probability of the lower percentile'),
  (38, 'X 1', 0, 'x1', 'Value of the lower percentile'),
  (39, 'P 2', 0, 'p2', 'Probability of the upper percentile'),
  (40, 'X 2', 0, 'x2', 'Value of the upper percentile'),
  (41, 'W', 0, 'w', 'Weight of the mode w'),
  (42, 'R', 1, 'r', 'Count r'),
  (43, 'Delta', 0, 'delta', 'Shape parameter delta'),
  (44, 'Q', 0, 'q', 'Shape parameter q'),
  (45, 'Alpha 1', 0, 'alpha1', 'First shape parameter'),
  (46, 'Alpha 2', 0, 'alpha2', 'Second shape parameter'),
  (47, 'Point value', 0, 'value', 'The single value'),
  (48, 'Value list', 4, 'values', 'List of values'),
  (49, 'In order', 3, 'inorder', 'Take the values in the listed order instead of at random'),
  (50, 'Position', 1, 'pos', 'Index of the first value taken in order'),
  (51, 'Bottom', 0, 'bottom', 'Value of the lower percentile'),
  (52, 'Top', 0, 'top', 'Value of the upper percentile'),
  (53, 'Nu', 0, 'nu', 'Shape parameter or degrees of freedom nu');
INSERT INTO tblDistributionArgument_To_Distribution VALUES
  (2, 0), (3, 0), (1, 0), (0, 0),
  (6, 1), (5, 1), (1, 1), (0, 1),
  (11, 2), (12, 2), (1, 2), (0, 2),
  (6, 3), (7, 3), (10, 3), (1, 3), (0, 3),
  (6, 4), (9, 4), (10, 4), (1, 4), (0, 4),
  (8, 5), (1, 5), (0, 5),
  (2, 6), (3, 6), (1, 6), (0, 6),
  (45, 7), (46, 7), (11, 7), (12, 7), (1, 7), (0, 7),
  (13, 8), (2, 8), (3, 8), (1, 8), (0, 8),
  (2, 9), (3, 9), (1, 9), (0, 9),
  (42, 10), (2, 10), (3, 10), (1, 10), (0, 10),
  (11, 11), (20, 11), (12, 11), (1, 11), (0, 11),
  (13, 12), (8, 12), (1, 12), (0, 12),
  (2, 13), (3, 13), (1, 13), (0, 13),
  (16, 14), (11, 14), (12, 14), (1, 14), (0, 14),
  (16, 15), (23, 15), (21, 15), (1, 15), (0, 15),
  (28, 16), (18, 16), (1, 16), (0, 16),
  (23, 17), (1, 17), (0, 17),
  (22, 18), (1, 18), (0, 18),
  (6, 19), (5, 19), (1, 19), (0, 19),
  (8, 20), (14, 20), (15, 20), (1, 20), (0, 20),
  (2, 21), (3, 21), (17, 21), (1, 21), (0, 21),
  (48, 22), (49, 22), (50, 22), (1, 22), (0, 22),
  (24, 23), (1, 23), (0, 23),
  (25, 24), (3, 24), (1, 24), (0, 24),
  (17, 25), (1, 25), (0, 25),
  (14, 26), (15, 26), (1, 26), (0, 26),
  (14, 27), (15, 27), (1, 27), (0, 27),
  (2, 28), (3, 28), (18, 28), (1, 28), (0, 28),
  (26, 29), (27, 29), (1, 29), (0, 29),
  (2, 30), (3, 30), (18, 30), (1, 30), (0, 30),
  (2, 31), (3, 31), (1, 31), (0, 31),
  (11, 32), (12, 32), (48, 32), (1, 32), (0, 32),
  (6, 33), (7, 33), (23, 33), (1, 33), (0, 33),
  (6, 34), (7, 34), (23, 34), (1, 34), (0, 34),
  (8, 35), (1, 35), (0, 35),
  (30, 36), (15, 36), (1, 36), (0, 36),
  (11, 37), (12, 37), (48, 37), (1, 37), (0, 37),
  (6, 38), (7, 38), (1, 38), (0, 38),
  (13, 39), (42, 39), (25, 39), (1, 39), (0, 39),
  (2, 40), (3, 40), (1, 40), (0, 40),
  (6, 41), (17, 41), (1, 41), (0, 41),
  (13, 42), (42, 42), (25, 42), (1, 42), (0, 42),
  (18, 43), (43, 43), (31, 43), (17, 43), (1, 43), (0, 43),
  (18, 44), (43, 44), (31, 44), (17, 44), (1, 44), (0, 44),
  (45, 45), (46, 45), (11, 45), (12, 45), (1, 45), (0, 45),
  (6, 46), (7, 46), (1, 46), (0, 46),
  (6, 47), (16, 47), (1, 47), (0, 47),
  (2, 48), (3, 48), (1, 48), (0, 48),
  (6, 49), (7, 49), (1, 49), (0, 49),
  (32, 50), (33, 50), (1, 50), (0, 50),
  (35, 51), (36, 51), (1, 51), (0, 51),
  (37, 52), (38, 52), (39, 52), (40, 52), (1, 52), (0, 52),
  (6, 53), (7, 53), (29, 53), (1, 53), (0, 53),
  (11, 54), (20, 54), (12, 54), (1, 54), (0, 54),
  (11, 55), (12, 55), (1, 55), (0, 55),
  (8, 56), (1, 56), (0, 56),
  (6, 57), (5, 57), (1, 57), (0, 57),
  (14, 58), (1, 58), (0, 58),
  (53, 59), (21, 59), (1, 59), (0, 59),
  (42, 60), (8, 60), (1, 60), (0, 60),
  (22, 61), (17, 61), (1, 61), (0, 61),
  (6, 62), (7, 62), (1, 62), (0, 62),
  (37, 63), (38, 63), (39, 63), (40, 63), (1, 63), (0, 63),
  (6, 64), (34, 64), (1, 64), (0, 64),
  (29, 65), (14, 65), (1, 65), (0, 65),
  (15, 66), (44, 66), (1, 66), (0, 66),
  (2, 67), (3, 67), (1, 67), (0, 67),
  (45, 68), (46, 68), (3, 68), (1, 68), (0, 68),
  (47, 69), (1, 69), (0, 69),
  (17, 70), (4, 70), (1, 70), (0, 70),
  (2, 71), (3, 71), (1, 71), (0, 71),
  (23, 72), (1, 72), (0, 72),
  (2, 73), (11, 73), (12, 73), (1, 73), (0, 73),
  (11, 74), (20, 74), (12, 74), (41, 74), (1, 74), (0, 74),
  (14, 75), (15, 75), (1, 75), (0, 75),
  (7, 76), (1, 76), (0, 76),
  (11, 77), (12, 77), (1, 77), (0, 77),
  (53, 78), (7, 78), (1, 78), (0, 78),
  (11, 79), (12, 79), (1, 79), (0, 79),
  (53, 80), (1, 80), (0, 80),
  (14, 81), (15, 81), (16, 81), (19, 81), (1, 81), (0, 81),
  (11, 82), (20, 82), (12, 82), (1, 82), (0, 82),
  (51, 83), (20, 83), (52, 83), (37, 83), (39, 83), (1, 83), (0, 83),
  (6, 84), (7, 84), (11, 84), (12, 84), (1, 84), (0, 84),
  (11, 85), (20, 85), (12, 85), (23, 85), (1, 85), (0, 85),
  (14, 86), (15, 86), (1, 86), (0, 86),
  (11, 87), (12, 87), (1, 87), (0, 87),
  (2, 88), (3, 88), (1, 88), (0, 88),
  (2, 89), (3, 89), (18, 89), (1, 89), (0, 89),
  (6, 90), (7, 90), (53, 90), (1, 90), (0, 90);
