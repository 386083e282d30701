/*
 * Lists the connector actions as enum entries, each paired with a fixed lowercase snake_case
 * string held in wire.
 */
package glass.relay.bridge.accounts

/**
 * Every wire value is distinct, so looking a verb up by its string finds at most one entry.
 */
enum class ConnectorVerb(val wire: String) {
	Accept("accept"),
	AllowWrite("allow_write"),
	Dismiss("dismiss"),
	Revoke("revoke"),
	List("list"),
	Browse("browse"),
	Connect("connect"),
	Callback("callback"),
	MachineApprove("machine_approve"),
	MachineDeny("machine_deny"),
	AccountConnect("account_connect"),
	AccountCode("account_code"),
	AccountCancel("account_cancel"),
	AccountDisconnect("account_disconnect"),
	AppConnect("app_connect"),
	AppDisconnect("app_disconnect"),
	SiteAdd("site_add"),
	SiteRemove("site_remove"),
}
