// Stand-in for expo-modules-core's UseCSSProps (an npm package that no Maven registry serves). It
// lets React Native's style props reach the view; here no React renderer sets styles, so there is
// nothing to pass on.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

@Suppress("FunctionName", "UnusedReceiverParameter")
fun ViewDefinitionBuilder<*>.UseCSSProps() {}
