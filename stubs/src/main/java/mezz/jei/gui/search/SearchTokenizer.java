// Stand-in for JEI's SearchTokenizer: splits a query into words, "quoted phrases", -exclusions and | alternatives.
package mezz.jei.gui.search;

import java.util.ArrayList;
import java.util.List;

public final class SearchTokenizer {
    private SearchTokenizer() {
    }

    public static List<Token> tokenize(String filterText) {
        List<Token> tokens = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean exclusion = false;
        boolean quoted = false;
        for (int i = 0; i < filterText.length(); i++) {
            char c = filterText.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (quoted) {
                word.append(c);
            } else if (Character.isWhitespace(c) || c == '|') {
                if (word.length() > 0 || exclusion) {
                    tokens.add(new Token(word.toString(), exclusion, false));
                }
                word.setLength(0);
                exclusion = false;
                if (c == '|') {
                    tokens.add(new Token("|", false, true));
                }
            } else if (c == '-' && word.length() == 0 && !exclusion) {
                exclusion = true;
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0 || exclusion) {
            tokens.add(new Token(word.toString(), exclusion, false));
        }
        return tokens;
    }

    public static List<List<Token>> splitByOperators(List<Token> tokens) {
        List<List<Token>> groups = new ArrayList<>();
        List<Token> current = new ArrayList<>();
        for (Token token : tokens) {
            if (token.operator()) {
                groups.add(current);
                current = new ArrayList<>();
            } else {
                current.add(token);
            }
        }
        groups.add(current);
        return groups;
    }
}
