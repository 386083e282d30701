/*
 * Names each settings page as a plain enum constant that carries no data or behavior of its own.
 */
package glass.relay.bridge.shell

enum class SettingsPage {
    Consent, Glasses, Personality, Name, Account, SignIn, Permissions, Advanced,
    Sound, Translate,
    YourAI, Phones, Accounts, Computer, AddComputer,
    PhoneNumber, NeverLookAt, Jobs, Subscription, Credits,
    ConnectorAccount, ConnectorApp, ConnectorSite,
}
