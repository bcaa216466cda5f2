/*
 * Carries a request code and named parameters for one navigation.
 */
package navigation

class NavigationRequest(val requestCode: Int, val params: Map<String, Any?>)
