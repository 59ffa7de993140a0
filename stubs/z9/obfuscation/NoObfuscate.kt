// Stand-in for the host's NoObfuscate annotation and NoObfuscateReason: markers only, nothing reads them here.
package z9.obfuscation

enum class NoObfuscateReason { REFLECTION, EXTERNAL }

@Retention(AnnotationRetention.RUNTIME)
annotation class NoObfuscate(val reason: NoObfuscateReason)
