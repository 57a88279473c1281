// Stand-in for JEI's LuceneSearchStorage: search strings in an in-memory Lucene index, values found by substring.
package mezz.jei.common.search;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import mezz.jei.api.search.ISearchStorage;
import mezz.jei.api.search.ISearchStorageBuilder;
import mezz.jei.api.search.ISearchStorageBuilderFactory;
import mezz.jei.modshade.org.apache.lucene.analysis.Analyzer;
import mezz.jei.modshade.org.apache.lucene.analysis.standard.StandardAnalyzer;
import mezz.jei.modshade.org.apache.lucene.document.Document;
import mezz.jei.modshade.org.apache.lucene.document.Field;
import mezz.jei.modshade.org.apache.lucene.document.IntPoint;
import mezz.jei.modshade.org.apache.lucene.document.NumericDocValuesField;
import mezz.jei.modshade.org.apache.lucene.document.StringField;
import mezz.jei.modshade.org.apache.lucene.index.DirectoryReader;
import mezz.jei.modshade.org.apache.lucene.index.IndexWriter;
import mezz.jei.modshade.org.apache.lucene.index.IndexWriterConfig;
import mezz.jei.modshade.org.apache.lucene.index.LeafReaderContext;
import mezz.jei.modshade.org.apache.lucene.index.NumericDocValues;
import mezz.jei.modshade.org.apache.lucene.index.Term;
import mezz.jei.modshade.org.apache.lucene.search.DocIdSetIterator;
import mezz.jei.modshade.org.apache.lucene.search.IndexSearcher;
import mezz.jei.modshade.org.apache.lucene.search.ScoreMode;
import mezz.jei.modshade.org.apache.lucene.search.Scorer;
import mezz.jei.modshade.org.apache.lucene.search.Weight;
import mezz.jei.modshade.org.apache.lucene.search.WildcardQuery;
import mezz.jei.modshade.org.apache.lucene.store.ByteBuffersDirectory;
import mezz.jei.modshade.org.apache.lucene.store.Directory;
import mezz.jei.modshade.org.apache.lucene.util.Bits;

import org.jetbrains.annotations.Nullable;

public class LuceneSearchStorage<T> implements ISearchStorage<T> {
    private static final String KEY_FIELD = "key";
    private static final String VALUE_FIELD = "value";
    private static final Analyzer ANALYZER = new StandardAnalyzer();

    public static final ISearchStorageBuilderFactory BUILDER_FACTORY = LuceneSearchStorage::builder;

    private final Directory directory = new ByteBuffersDirectory();
    /** Strings put since the last refresh, not yet in the index. */
    private final ArrayList<Pending> pending = new ArrayList<>();
    /** Values by id; a removed value leaves null. */
    private final List<@Nullable T> values = new ArrayList<>();
    private final Map<T, Integer> valueIds = new IdentityHashMap<>();
    private @Nullable DirectoryReader reader;
    private boolean readerDirty;

    private record Pending(String key, int valueId) {
    }

    public static <T> ISearchStorageBuilder<T> builder() {
        LuceneSearchStorage<T> storage = new LuceneSearchStorage<>();
        return new ISearchStorageBuilder<>() {
            @Override
            public void put(String key, T value) {
                storage.put(key, value);
            }

            @Override
            public ISearchStorage<T> build() {
                storage.refresh();
                return storage;
            }
        };
    }

    @Override
    public synchronized void put(String key, T value) {
        Integer id = valueIds.get(value);
        if (id == null) {
            id = values.size();
            values.add(value);
            valueIds.put(value, id);
        }
        pending.add(new Pending(key.toLowerCase(Locale.ROOT), id));
    }

    /** Writes the pending strings to the index and reopens the reader when the index changed. */
    public synchronized void refresh() {
        try {
            if (!pending.isEmpty()) {
                try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(ANALYZER))) {
                    for (Pending entry : pending) {
                        Document doc = new Document();
                        doc.add(new StringField(KEY_FIELD, entry.key(), Field.Store.NO));
                        doc.add(new NumericDocValuesField(VALUE_FIELD, entry.valueId()));
                        doc.add(new IntPoint(VALUE_FIELD, entry.valueId()));
                        writer.addDocument(doc);
                    }
                }
                pending.clear();
                readerDirty = true;
            }
            if (readerDirty) {
                DirectoryReader old = reader;
                reader = DirectoryReader.indexExists(directory) ? DirectoryReader.open(directory) : null;
                if (old != null) {
                    old.close();
                }
                readerDirty = false;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void getSearchResults(String token, Consumer<Collection<T>> resultsConsumer) {
        refresh();
        DirectoryReader current = reader;
        if (current == null || token.isEmpty()) {
            return;
        }
        String pattern = "*" + escape(token.toLowerCase(Locale.ROOT)) + "*";
        List<T> results = new ArrayList<>();
        BitSet seen = new BitSet();
        try {
            IndexSearcher searcher = new IndexSearcher(current);
            Weight weight = searcher.createWeight(searcher.rewrite(new WildcardQuery(new Term(KEY_FIELD, pattern))), ScoreMode.COMPLETE_NO_SCORES, 1f);
            for (LeafReaderContext leaf : current.leaves()) {
                Scorer scorer = weight.scorer(leaf);
                NumericDocValues ids = leaf.reader().getNumericDocValues(VALUE_FIELD);
                if (scorer == null || ids == null) {
                    continue;
                }
                Bits live = leaf.reader().getLiveDocs();
                DocIdSetIterator docs = scorer.iterator();
                for (int doc = docs.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = docs.nextDoc()) {
                    if ((live != null && !live.get(doc)) || !ids.advanceExact(doc)) {
                        continue;
                    }
                    int id = (int) ids.longValue();
                    if (!seen.get(id)) {
                        seen.set(id);
                        T value = id < values.size() ? values.get(id) : null;
                        if (value != null) {
                            results.add(value);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        resultsConsumer.accept(results);
    }

    private static String escape(String token) {
        StringBuilder escaped = new StringBuilder(token.length());
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c == '*' || c == '?' || c == '\\') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    @Override
    public synchronized void getAllElements(Consumer<Collection<T>> resultsConsumer) {
        resultsConsumer.accept(values.stream().filter(Objects::nonNull).toList());
    }

    @Override
    public boolean supportsDeletion() {
        return true;
    }

    @Override
    public synchronized boolean removeAll(T value) {
        Integer id = valueIds.remove(value);
        if (id == null) {
            return false;
        }
        values.set(id, null);
        pending.removeIf(entry -> entry.valueId() == id);
        try {
            if (DirectoryReader.indexExists(directory)) {
                try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(ANALYZER))) {
                    writer.deleteDocuments(IntPoint.newExactQuery(VALUE_FIELD, id));
                }
                readerDirty = true;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    @Override
    public synchronized String statistics() {
        return "LuceneSearchStorage: " + valueIds.size() + " values, " + pending.size() + " pending strings";
    }
}
