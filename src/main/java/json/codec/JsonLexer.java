/*
 * Scans a JSON String held in memory, keeping the read offset in currentPosition, where -1 marks a
 * failed expect or a lexer that is already past the text. Before looking at a character, each
 * method skips spaces, newlines, carriage returns and tabs. readQuotedString takes a substring
 * directly when the quoted text holds no backslash, and otherwise hands off to
 * readStringWithEscapes. indexIfInBounds turns any index past the text into -1.
 */
package json.codec;

import kotlin.KotlinNothingValueException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public class JsonLexer extends JsonLexerBase {

    private final String source;

    public JsonLexer(String source) {
        this.source = source;
    }

    @Override
    public boolean canBeginValue() {
        int pos = this.currentPosition;
        // At -1, the method returns false and leaves -1 in place. Otherwise it stops on the first
        // non-whitespace character without consuming it, or stops at the text length.
        if (pos != -1) {
            String text = this.getSource();

            while(pos < text.length()) {
                char c = text.charAt(pos);
                if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                    this.currentPosition = pos;
                    return this.isValueStart(c);
                }
                ++pos;
            }
        }

        this.currentPosition = pos;
        return false;
    }

    @Override
    public String readQuotedString() {
        this.expect((char)'"');
        int startIndex = this.currentPosition;
        String text = this.getSource();
        char quote = '"';
        // The search starts just after the opening quote that expect consumed.
        int endIndex = StringsKt.indexOf(text, quote, startIndex, false);
        if (endIndex == -1) {
            this.checkUnterminated();
            this.fail((byte)1, false);
            throw new KotlinNothingValueException();
        } else {
            int offset = startIndex;

            // Only the span between the quotes is checked. The first backslash hands over the
            // source, the position after the opening quote and that backslash's offset.
            while(offset < endIndex) {
                if (this.getSource().charAt(offset) == '\\') {
                    return this.readStringWithEscapes(this.getSource(), this.currentPosition, offset);
                }

                ++offset;
            }

            // For the source "ab" including its quotes: expect leaves 1, the closing quote is at
            // 3, substring(1, 3) gives ab, and the position becomes 4.
            this.currentPosition = endIndex + 1;
            String result = this.getSource().substring(startIndex, endIndex);
            Intrinsics.checkNotNullExpressionValue(result, "substring(...)");
            return result;
        }
    }

    @Override
    public byte nextTokenType() {
        String text = this.getSource();

        int pos = this.currentPosition;
        while (true) {
            // Both -1 and the end of the text report 10 and pin currentPosition to the text
            // length.
            if (pos == -1 || pos >= text.length()) {
                this.currentPosition = text.length();
                // end of input
                return 10;
            }

            int next = pos + 1;
            char c = text.charAt(pos);
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                // The token character is consumed, so the position points just after it.
                this.currentPosition = next;
                return TokenKind.fromChar(c);
            }
            pos = next;
        }
    }

    @Override
    public int skipWhitespace() {
        int i = this.currentPosition;
        // -1 is returned as is and never advanced.
        if (i == -1) {
            return i;
        } else {
            String text = this.getSource();

            for(; i < text.length(); ++i) {
                char c = text.charAt(i);
                if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                    break;
                }
            }

            this.currentPosition = i;
            return i;
        }
    }

    @Override
    public void expect(char c) {
        int curr = this.currentPosition;
        if (curr == -1) {
            this.throwExpected(c);
        }

        String text = this.getSource();

        int pos = this.currentPosition;
        while (true) {
            if (pos >= text.length()) {
                // Reaching the end without finding a character sets the position to -1 before
                // reporting the expected character.
                this.currentPosition = -1;
                this.throwExpected(c);
                return;
            }

            int next = pos + 1;
            char actual = text.charAt(pos);
            if (actual != ' ' && actual != '\n' && actual != '\r' && actual != '\t') {
                this.currentPosition = next;
                // A matching character is consumed; any other non-whitespace character is reported
                // as a mismatch.
                if (actual == c) {
                    return;
                }
                throwExpected(c);
            }
            pos = next;
        }
    }

    @Override
    protected String getSource() {
        return this.source;
    }

    @Override
    public int indexIfInBounds(int index) {
        // With a text of length 5, index 4 comes back as 4 and index 5 as -1.
        return index < this.getSource().length() ? index : -1;
    }
}
