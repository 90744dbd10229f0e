/*
 * Builds a QuestAnalyzer for a locale from the analyzer.xml resource that the given loader finds
 * beside BaseIndexSettingsFactory, and leaves the parsing to AnalyzerConfigLoader.
 */
package com.lanbera.quest.analysis;

import com.lanbera.quest.AnalyzerConfigException;
import com.lanbera.quest.api.LocalizedResourceLoader;
import com.lanbera.quest.index.BaseIndexSettingsFactory;
import com.lanbera.quest.util.AnalyzerConfigLoader;

import java.io.InputStream;
import java.util.Locale;

public class DefaultQuestAnalyzerProvider {

    LocalizedResourceLoader resourceLoader;

    public DefaultQuestAnalyzerProvider(LocalizedResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public QuestAnalyzer getAnalyzer(Locale locale) throws AnalyzerConfigException {
        // Load default QuestAnalyzer from analyzer.xml located in BaseIndexSettingsFactory package
        InputStream is = resourceLoader.getResourceAsStream(BaseIndexSettingsFactory.class, "analyzer.xml", true);
        // A missing resource becomes a checked configuration error instead of a null stream passed
        // to the loader.
        if (is == null) {
            throw new AnalyzerConfigException("Can't find: analyzer.xml");
        }
        return AnalyzerConfigLoader.loadAnalyzer(is, locale, resourceLoader);
    }
}
