package glass.relay.app.ui

import glass.relay.bridge.finance.FinanceLinkedAccount
import glass.relay.bridge.finance.FinanceLinkedInstitution

/**
 * What Plaid Link hands back. On [Success] a public token together with
 * the institution and the accounts Link reported. On [Exit] Link stood
 * down, possibly with an error.
 */
sealed interface PlaidLinkResult {
  /**
   * The institution may be null; accounts holds whatever Link reported.
   */
  data class Success(
    val publicToken: String,
    val institution: FinanceLinkedInstitution?,
    val accounts: List<FinanceLinkedAccount>,
  ) : PlaidLinkResult

  /**
   * Both messages are nullable, so an exit with hadError set may carry no text.
   */
  data class Exit(
    val hadError: Boolean,
    val displayMessage: String?,
    val errorMessage: String?,
  ) : PlaidLinkResult
}
