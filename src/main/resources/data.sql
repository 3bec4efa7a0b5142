-- Configuration rows the platform needs.
-- entities and start-up
MERGE INTO CNT_DOMAIN (ID, DOMAIN_ID, HUB_DOMAIN_ID, NAME) KEY (ID) VALUES ('/', '/', '/', 'Root');
MERGE INTO CNT_USER (ID, DOMAIN_ID, HUB_DOMAIN_ID, LOGIN_ID, USER_NAME, LOCALE) KEY (ID)
	VALUES ('00000000000000000000000000000001', '/', '/', 'admin', 'Administrator', 'en');
-- import helpers and the session registry
MERGE INTO CNT_FIELD_PATH (ENTITY_NAME, FIELD_ID, LABEL_KEY) KEY (ENTITY_NAME, FIELD_ID)
	VALUES ('VpoItem', 'itemNo', 'lbl.vpoItem.itemNo');
-- views: the Vpo list, by reference number
MERGE INTO CNT_VIEW (ID, DOMAIN_ID, HUB_DOMAIN_ID, NAME, TITLE, MODULE_ID, QUERY_ID, VIEW_TYPE) KEY (ID)
	VALUES ('0000000000000000000000000000a001', '/', '/', 'vpoList', 'Vpo', 'vpo', 'com.core.cbx.view.ViewQuery.vpoList', 'list');
MERGE INTO CNT_VIEW_COLUMN (ID, DOMAIN_ID, HUB_DOMAIN_ID, VIEW_ID, FIELD_ID, LABEL, COLUMN_SEQ, VISIBLE, SORTABLE,
	ALLOW_SIMPLE_SEARCH) KEY (ID) VALUES
	('0000000000000000000000000000a002', '/', '/', '0000000000000000000000000000a001', 'refNo', 'Ref. No.', 1, TRUE, TRUE, TRUE),
	('0000000000000000000000000000a003', '/', '/', '0000000000000000000000000000a001', 'custText1', 'Text 1', 2, TRUE, TRUE, TRUE);
MERGE INTO CNT_VIEW_SORTING (ID, DOMAIN_ID, HUB_DOMAIN_ID, VIEW_ID, FIELD_ID, SORTING_SEQ, SORTING_TYPE) KEY (ID)
	VALUES ('0000000000000000000000000000a004', '/', '/', '0000000000000000000000000000a001', 'refNo', 1, 'asc');
-- messaging: the handlers of the command types
MERGE INTO CNT_COMMAND_HANDLER (ID, DOMAIN_ID, HUB_DOMAIN_ID, COMMAND_TYPE, IMPLEMENTATION) KEY (ID) VALUES
	('0000000000000000000000000000c001', '/', '/', 'Revision', 'com.core.cbx.command.handler.DocRevisionHandler'),
	('0000000000000000000000000000c002', '/', '/', 'VersionAndHistory', 'com.core.cbx.command.handler.DocVersionAndHistoryHandler');
-- actions, external access and synchronization
MERGE INTO SYSTEM_CONFIG (CONFIG_KEY, DOMAIN_ID, CONFIG_VALUE) KEY (CONFIG_KEY, DOMAIN_ID)
	VALUES ('system.external.category', '/', 'vendors');
MERGE INTO SYSTEM_CONFIG (CONFIG_KEY, DOMAIN_ID, CONFIG_VALUE) KEY (CONFIG_KEY, DOMAIN_ID)
	VALUES ('system.server.url', '/', 'http://localhost:8080/cbx');
MERGE INTO CNT_NOTIFICATION_PROFILE (ID, DOMAIN_ID, HUB_DOMAIN_ID, PROFILE_NAME, SUBJECT, BODY) KEY (ID) VALUES
	('00000000000000000000000000000011', '/', '/', 'Approve External Access Request Profile',
		'External access request ${requestNo} approved', 'Your request ${requestNo} is approved.'),
	('00000000000000000000000000000012', '/', '/', 'Reject External Access Request Profile',
		'External access request ${requestNo} rejected', 'Your request ${requestNo} is rejected.'),
	('00000000000000000000000000000013', '/', '/', 'External Domain Account Activation Notification Profile',
		'Account ${loginId} activated', 'Your account ${loginId} of domain ${domainId} is active: ${serverUrl}'),
	('00000000000000000000000000000014', '/', '/', 'External Domain Account Password Notification Profile',
		'Password of ${loginId}', 'The password of ${loginId} is ${password}');
-- document history: what changes of Vpo are tracked (level 0: not tracked)
MERGE INTO CNT_HISTORY_DEF (ID, DOMAIN_ID, HUB_DOMAIN_ID, ENTITY_NAME) KEY (ID)
	VALUES ('HD_VPO', '/', '/', 'Vpo'), ('HD_VPO_ITEM', '/', '/', 'VpoItem');
MERGE INTO CNT_HISTORY_DEF_ITEM (ID, DOMAIN_ID, HUB_DOMAIN_ID, PARENT_ID, FIELD_ID, TRACKING_LEVEL, LABEL_KEY) KEY (ID) VALUES
	('HD_VPO_1', '/', '/', 'HD_VPO', 'custText1', 1, 'lbl.vpo.header/lbl.vpo.custText1'),
	('HD_VPO_2', '/', '/', 'HD_VPO', 'custText2', 0, 'lbl.vpo.header/lbl.vpo.custText2'),
	('HD_VPO_3', '/', '/', 'HD_VPO', 'items', 1, 'lbl.vpo.items'),
	('HD_VPO_4', '/', '/', 'HD_VPO', 'custSelection1', 1, 'lbl.vpo.header/lbl.vpo.custSelection1'),
	('HD_VPO_ITEM_1', '/', '/', 'HD_VPO_ITEM', 'itemNo', 1, 'lbl.vpo.items/lbl.vpo.items.itemNo'),
	('HD_VPO_ITEM_2', '/', '/', 'HD_VPO_ITEM', 'custText1', 1, 'lbl.vpo.items/lbl.vpo.items.custText1');
