-- Configuration rows the jobs need.
-- entities and start-up
MERGE INTO CNT_DOMAIN (ID, DOMAIN_ID, HUB_DOMAIN_ID, NAME) KEY (ID) VALUES ('/', '/', '/', 'Root');
MERGE INTO CNT_USER (ID, DOMAIN_ID, HUB_DOMAIN_ID, LOGIN_ID, USER_NAME, LOCALE) KEY (ID)
	VALUES ('00000000000000000000000000000001', '/', '/', 'admin', 'Administrator', 'en');
-- document history: what changes of Vpo are tracked (level 0: not tracked)
MERGE INTO CNT_HISTORY_DEF (ID, DOMAIN_ID, HUB_DOMAIN_ID, ENTITY_NAME) KEY (ID)
	VALUES ('HD_VPO', '/', '/', 'Vpo'), ('HD_VPO_ITEM', '/', '/', 'VpoItem');
MERGE INTO CNT_HISTORY_DEF_ITEM (ID, DOMAIN_ID, HUB_DOMAIN_ID, PARENT_ID, FIELD_ID, TRACKING_LEVEL, LABEL_KEY) KEY (ID) VALUES
	('HD_VPO_1', '/', '/', 'HD_VPO', 'custText1', 1, 'lbl.vpo.header/lbl.vpo.custText1'),
	('HD_VPO_2', '/', '/', 'HD_VPO', 'custText2', 0, 'lbl.vpo.header/lbl.vpo.custText2'),
	('HD_VPO_3', '/', '/', 'HD_VPO', 'items', 1, 'lbl.vpo.items'),
	('HD_VPO_ITEM_1', '/', '/', 'HD_VPO_ITEM', 'itemNo', 1, 'lbl.vpo.items/lbl.vpo.items.itemNo'),
	('HD_VPO_ITEM_2', '/', '/', 'HD_VPO_ITEM', 'custText1', 1, 'lbl.vpo.items/lbl.vpo.items.custText1');
