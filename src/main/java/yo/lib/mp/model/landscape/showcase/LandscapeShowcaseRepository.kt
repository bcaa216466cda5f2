/*
 * An empty class: it holds no state and defines no behaviour.
 */
package yo.lib.mp.model.landscape.showcase

class LandscapeShowcaseRepository
