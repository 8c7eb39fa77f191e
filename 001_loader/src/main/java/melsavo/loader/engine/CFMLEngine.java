/*
 * Holds the factory it was built with and hands it back; CFMLEngineFactory.getInstance builds it
 * through the package-private constructor.
 */
package melsavo.loader.engine;

/**
 * a plain stand-in for the engine the loader runs, which is not part of this library: it only hands back its factory
 */
public final class CFMLEngine {

	private final CFMLEngineFactory factory;

	CFMLEngine(CFMLEngineFactory factory) {
		this.factory = factory;
	}

	public CFMLEngineFactory getCFMLEngineFactory() {
		return factory;
	}
}
