// Stand-in for JEI's IJeiRuntime: handed to plugins once JEI runs.
package mezz.jei.api.runtime;

public interface IJeiRuntime { }
