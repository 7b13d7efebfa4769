-- One item's configuration tables, created on first use; ${schema} is the item's quoted schema name.
-- Each row holds a record's attributes; its id keeps the order rows were written in. The data layer then adds the schemaVersion setting.
CREATE SCHEMA IF NOT EXISTS ${schema};
CREATE TABLE IF NOT EXISTS ${schema}."diagrams" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."roles" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."roleGroups" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."lookups" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."settings" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."searches" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."shareRelationships" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."templates" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."jobTemplates" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."jobTemplateAutomatedCreation" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."jobExtPropertyTableDefinitions" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."jobExtPropertyDefinitions" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."jobTemplatesToExtPropertyTableDefXref" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
CREATE TABLE IF NOT EXISTS ${schema}."stepLookup" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
-- The item's admin record.
CREATE TABLE IF NOT EXISTS ${schema}."admin" (id bigserial PRIMARY KEY, attributes jsonb NOT NULL);
-- The real tables of the extended-property table definitions, "extprops_<layer_id>".
CREATE TABLE IF NOT EXISTS ${schema}."extPropLayers" (layer_id serial PRIMARY KEY, table_name text NOT NULL);
INSERT INTO ${schema}."admin" (attributes)
  SELECT '{"sourceSchemaChangesAllowed": true}' WHERE NOT EXISTS (SELECT 1 FROM ${schema}."admin");
