package glass.relay.bridge.glasses

/**
 * The state of the firmware update: pending, running, failed or done.
 */
sealed interface UpdateState {

   /** Whether the state can be dismissed; not while running. */
   val dismissible: Boolean get() = this !is Running

   /** A key made of the state's kind and name. */
   val id: String get() = when (this) {
      is Pending -> "pending:${file.name}"
      is Running -> "running:$name"
      is Failed -> "failed:$name"
      is Done -> "done:$name"
   }

   /** A file waits to be installed. */
   data class Pending(val file: SoftwareFile) : UpdateState

   /** The update is in progress. */
   data class Running(val name: String, val percent: Int) : UpdateState

   /** The update failed, with the words describing it. */
   data class Failed(val name: String, val words: UpdateWords) : UpdateState

   /**
    * Done stays dismissible, since only Running is not. Its id is "done:" plus the name, which the
    * kind prefix keeps apart from other states of the same name.
    */
   data class Done(val name: String) : UpdateState
}
