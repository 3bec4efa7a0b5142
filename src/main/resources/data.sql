-- Configuration rows the jobs need.
-- entities and start-up
MERGE INTO CNT_DOMAIN (ID, DOMAIN_ID, HUB_DOMAIN_ID, NAME) KEY (ID) VALUES ('/', '/', '/', 'Root');
MERGE INTO CNT_USER (ID, DOMAIN_ID, HUB_DOMAIN_ID, LOGIN_ID, USER_NAME, LOCALE) KEY (ID)
	VALUES ('00000000000000000000000000000001', '/', '/', 'admin', 'Administrator', 'en');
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
