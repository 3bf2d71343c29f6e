// Stand-in for the maker's LangDetector: only the members this project calls.
package org.gardavan.txtx.lang;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

/**
 * Names the language of a text with the n-gram profiles of the optimaize language-detector: its
 * language code (en, zh-CN, fr ...), or "unknown" when no language is likely enough. URLs and
 * e-mail addresses are left out of the text first.
 */
public class LangDetector {
    protected static LanguageDetector detector;

    public LangDetector() {
        synchronized (LangDetector.class) {
            if (detector == null) {
                try {
                    detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                            .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    public String recognize(String text) {
        List<DetectedLanguage> languages = detector.getProbabilities(
                CommonTextObjectFactories.forDetectingOnLargeText().forText(text));
        return languages.isEmpty() ? "unknown" : languages.get(0).getLocale().toString();
    }
}
