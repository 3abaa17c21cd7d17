package dev.vantage.core.command;

import java.util.List;

/**
 * Where the module commands get their modules from.
 */
public interface ModuleSource {

    /**
     * Each one is Named, so Names.find and suggestNamed can match it by id or name.
     */
    List<? extends ModuleRef> modules();
}
