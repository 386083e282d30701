@file:JvmName("ToolStepKt")

package glass.relay.bridge.jobs

/**
 * A session row id qualified by its machine: the same job id can run under several machines,
 * so a non-empty machine prefixes the job as "machine/job", unless the job already carries
 * that prefix. Without a machine the job id is its own row id.
 */
fun jobRowID(job: String, machine: String?): String {
    var id = job
    // For example, job "job" on machine "m1" becomes "m1/job", and "m1/job" stays unchanged.
    if (!machine.isNullOrEmpty() && !id.startsWith("$machine/")) id = "$machine/$id"
    return id
}
