-- Configuration rows the jobs need.
-- entities and start-up
MERGE INTO CNT_DOMAIN (ID, DOMAIN_ID, HUB_DOMAIN_ID, NAME) KEY (ID) VALUES ('/', '/', '/', 'Root');
MERGE INTO CNT_USER (ID, DOMAIN_ID, HUB_DOMAIN_ID, LOGIN_ID, USER_NAME, LOCALE) KEY (ID)
	VALUES ('00000000000000000000000000000001', '/', '/', 'admin', 'Administrator', 'en');
-- import helpers and the session registry
MERGE INTO CNT_FIELD_PATH (ENTITY_NAME, FIELD_ID, LABEL_KEY) KEY (ENTITY_NAME, FIELD_ID)
	VALUES ('VpoItem', 'itemNo', 'lbl.vpoItem.itemNo');
