-- One item's configuration tables, created on first use; ${schema} is the item's quoted schema name.
-- Each row holds a record's attributes. The data layer then adds the schemaVersion setting.
CREATE SCHEMA IF NOT EXISTS ${schema};
CREATE TABLE IF NOT EXISTS ${schema}."diagrams" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."roles" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."roleGroups" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."lookups" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."settings" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."searches" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."shareRelationships" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."templates" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."jobTemplates" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."jobTemplateAutomatedCreation" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."jobExtPropertyTableDefinitions" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."jobExtPropertyDefinitions" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."jobTemplatesToExtPropertyTableDefXref" (attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."stepLookup" (attributes jsonb NOT NULL);
-- The item's admin record.
CREATE TABLE IF NOT EXISTS ${schema}."admin" (attributes jsonb NOT NULL);
-- The real tables of the extended-property table definitions, "extprops_<layer_id>".
CREATE TABLE IF NOT EXISTS ${schema}."extPropLayers" (layer_id serial PRIMARY KEY, table_name text NOT NULL);
INSERT INTO ${schema}."admin" (attributes)
  SELECT '{"sourceSchemaChangesAllowed": true}' WHERE NOT EXISTS (SELECT 1 FROM ${schema}."admin");
