/*
 * Runs text through each analyzer and compares the terms it emits. The more-words mode notes
 * overlapping dictionary words, numbers, dates and Latin words, while the longer-words mode keeps
 * only the longest pieces. Other tests cover reads that cross the tokenizer's read cache, offsets
 * after the shared tokenizer is reused, the n-gram and empty analyzers, and
 * traditional-to-simplified conversion. Every token check goes through tokens(), which follows the
 * Lucene stream contract.
 */
package com.huawei.searchability.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.huawei.searchability.analyzer.util.ZhConvert;
import com.huawei.searchability.searchengine.analyzer.EmptyAnalyzer;
import com.huawei.searchability.searchengine.analyzer.ODMFAnalyzer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.junit.Test;

public class AnalyzerTest {
    private static final String SENTENCE = "我们在2023年5月1日使用搜索引擎查找3个文件和Hello世界";

    /**
     * Follows the TokenStream contract: reset before the first incrementToken, end after the last,
     * and close through try-with-resources. Lucene throws without reset, and an analyzer refuses
     * to hand out its reused stream again if the previous one was not closed.
     */
    static List<String> tokens(Analyzer analyzer, String text) throws IOException {
        List<String> tokens = new ArrayList<>();
        try (TokenStream stream = analyzer.tokenStream("field", new StringReader(text))) {
            // The attribute is fetched once and its content is overwritten by each incrementToken,
            // so toString copies the current term out before the next step.
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            stream.reset();
            while (stream.incrementToken()) {
                tokens.add(term.toString());
            }
            stream.end();
        }
        return tokens;
    }

    @Test
    public void moreWordsModeNotesEveryWordNumberDateAndLatinWord() throws IOException {
        // getFiAnalyzer hands back the very MoreWordsAnalyzer singleton, so the token checks here
        // cover both names.
        assertSame(MoreWordsAnalyzer.getInstance(), ODMFAnalyzer.getFiAnalyzer());
        List<String> tokens = tokens(ODMFAnalyzer.getFiAnalyzer(), SENTENCE);
        // containsAll rather than equality, because this mode emits overlapping pieces, for
        // example 2023, 2023年 and the whole date; the message prints the full list when a piece is
        // missing.
        assertTrue(tokens.toString(), tokens.containsAll(Arrays.asList("我们", "2023", "2023年", "2023年5月1日",
                "5月", "使用", "搜索", "搜索引擎", "引擎", "查找", "3", "3个", "个", "文件", "和", "hello", "世界")));
    }

    @Test
    public void longerWordsModeKeepsOnlyTheLongestWords() throws IOException {
        // Exact order: each run comes out once, left to right, and Hello is lower-cased.
        assertEquals(Arrays.asList("我们", "在", "2023年5月1日", "使用", "搜索引擎", "查找", "3个", "文件", "和", "hello",
                "世界"), tokens(LongerWordsAnalyzer.getInstance(), SENTENCE));
        // A chained date starts at its number, not at the run's first character.
        assertEquals(Arrays.asList("我", "在", "二零二三年五月"), tokens(LongerWordsAnalyzer.getInstance(), "我在二零二三年五月"));
    }

    @Test
    public void overlappingWordsAndQuotedWords() throws IOException {
        // In more-words mode every dictionary word inside 北京大学生 comes out in order of its start,
        // overlaps included; the longer mode keeps only the two longest, which still share 大学.
        assertEquals(Arrays.asList("北京", "北京大学", "大学", "大学生", "学生"),
                tokens(MoreWordsAnalyzer.getInstance(), "北京大学生"));
        assertEquals(Arrays.asList("北京大学", "大学生"), tokens(LongerWordsAnalyzer.getInstance(), "北京大学生"));
        // Characters no dictionary word covers come out one by one; a quoted run is noted whole.
        assertEquals(Arrays.asList("世界", "很", "大"), tokens(MoreWordsAnalyzer.getInstance(), "世界很大"));
        assertTrue(tokens(MoreWordsAnalyzer.getInstance(), "看《很大》").contains("很大"));
    }

    @Test
    public void textLongerThanTheReadCacheKeepsWordsAcrossRefills() throws IOException {
        StringBuilder text = new StringBuilder();
        // Sixty units of five characters make 300 characters, more than one read of the cache, so
        // each word must survive the refills.
        for (int i = 0; i < 60; i++) {
            text.append("搜索引擎 ");
        }
        List<String> tokens = tokens(LongerWordsAnalyzer.getInstance(), text.toString());
        assertEquals(Collections.nCopies(60, "搜索引擎"), tokens);
    }

    @Test
    public void aWordEndingTheInputAtTheCacheEndIsKeptAndNotCarriedOn() throws IOException {
        String text = String.join("", Collections.nCopies(25, "搜索引擎 ")) + "abc";
        // 25 units of five characters plus abc give 125 + 3 = 128 characters, the length this test
        // needs so that abc ends exactly at the cache end.
        assertEquals(128, text.length());
        List<String> tokens = tokens(LongerWordsAnalyzer.getInstance(), text);
        assertEquals("abc", tokens.get(tokens.size() - 1));
        // The short text run next on the same analyzer must hold only its own word, with nothing
        // left over from the 128-character input.
        assertEquals(Collections.singletonList("世界"), tokens(LongerWordsAnalyzer.getInstance(), "世界"));
    }

    @Test
    public void aReusedTokenizerStartsTheNextTextAtOffsetZero() throws IOException {
        // This first run moves the shared tokenizer through nine characters; the second stream
        // must still give its first token start offset 0.
        tokens(MoreWordsAnalyzer.getInstance(), "我在二零二三年五月");
        try (TokenStream stream = MoreWordsAnalyzer.getInstance().tokenStream("field", new StringReader("北京"))) {
            OffsetAttribute offset = stream.addAttribute(OffsetAttribute.class);
            stream.reset();
            assertTrue(stream.incrementToken());
            assertEquals(0, offset.startOffset());
            stream.end();
        }
    }

    @Test
    public void ngramAndEmptyAnalyzersLowerCase() throws IOException {
        // The n-gram analyzer yields overlapping two-character grams in lower case: HeLLo gives
        // four. The empty analyzer splits this input at the bar, the space and the tab, and
        // lower-cases each piece.
        assertEquals(Arrays.asList("he", "el", "ll", "lo"), tokens(ODMFAnalyzer.getNGramAnalyzer(), "HeLLo"));
        assertEquals(Arrays.asList("a", "b", "c", "d"), tokens(new EmptyAnalyzer(), "A|b C\tD"));
    }

    @Test
    public void traditionalCharactersBecomeSimplified() {
        // A traditional character maps to its simplified form; a Latin letter comes back
        // unchanged.
        assertEquals('国', ZhConvert.convert('國'));
        assertEquals('a', ZhConvert.convert('a'));
    }
}
