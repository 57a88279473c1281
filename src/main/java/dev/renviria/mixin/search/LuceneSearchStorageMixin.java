/*
 * Makes JEI's Lucene search storage write pending entries into the index in batches while put
 * calls are still coming in, instead of holding every entry in the pending list. After each put
 * the key's length is added to a running character count; once 1024 entries or 262,144 characters
 * are pending, they are written through an IndexWriter that is opened lazily and kept on the
 * instance. refresh and removeAll first close that writer and set readerDirty. The fields of each
 * pending entry are read through method handles to key() and valueId(), bound once from the first
 * entry's class, with reflection as the fallback.
 */
package dev.renviria.mixin.search;

import dev.renviria.MixinApplied;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;

import mezz.jei.common.search.LuceneSearchStorage;
import mezz.jei.modshade.org.apache.lucene.analysis.Analyzer;
import mezz.jei.modshade.org.apache.lucene.document.Document;
import mezz.jei.modshade.org.apache.lucene.document.Field;
import mezz.jei.modshade.org.apache.lucene.document.IntPoint;
import mezz.jei.modshade.org.apache.lucene.document.NumericDocValuesField;
import mezz.jei.modshade.org.apache.lucene.document.StringField;
import mezz.jei.modshade.org.apache.lucene.index.IndexWriter;
import mezz.jei.modshade.org.apache.lucene.index.IndexWriterConfig;
import mezz.jei.modshade.org.apache.lucene.index.SerialMergeScheduler;
import mezz.jei.modshade.org.apache.lucene.index.TieredMergePolicy;
import mezz.jei.modshade.org.apache.lucene.store.Directory;

import org.apache.logging.log4j.LogManager;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LuceneSearchStorage.class, remap = false)
public abstract class LuceneSearchStorageMixin {

    /**
     * Entries are removed from the front of this list only after they have been written, or when a
     * failed write gives up.
     */
    @Final @Shadow private ArrayList<Object> pending;
    @Final @Shadow private Directory directory;
    @Final @Shadow private static Analyzer ANALYZER;
    @Final @Shadow private static String KEY_FIELD;
    @Final @Shadow private static String VALUE_FIELD;
    @Shadow private boolean readerDirty;

    @Unique private static final int RENVIRIA_BATCH = 1024;

    /**
     * 1 << 18 is 262,144 key characters per batch.
     */
    @Unique private static final int RENVIRIA_BATCH_CHARS = 1 << 18;

    /**
     * Null until the first batch is written, and null again after a close or a failed write; the
     * next batch then opens a fresh writer.
     */
    @Unique private @Nullable IndexWriter renviria$writer;

    @Unique private int renviria$pendingChars;

    /**
     * Static, so the notice is logged and the mixin is marked on the first batch written by any
     * storage.
     */
    @Unique private static volatile boolean renviria$marked;

    @Unique private static @Nullable MethodHandle renviria$keyCall;
    @Unique private static volatile @Nullable MethodHandle renviria$valueCall;
    @Unique private static @Nullable Method renviria$keyReflect;
    @Unique private static volatile @Nullable Method renviria$valueReflect;

    @Inject(method = "put", at = @At("RETURN"), remap = false)
    private void renviria$flushSearchBatch(String key, Object value, CallbackInfo ci) {
        // A null key adds nothing; for example, the key "iron" adds 4.
        if (key != null) renviria$pendingChars += key.length();
        if (pending.size() >= RENVIRIA_BATCH || renviria$pendingChars >= RENVIRIA_BATCH_CHARS) {
            renviria$writePending();
        }
    }

    @Inject(method = "refresh", at = @At("HEAD"), remap = false)
    private void renviria$closeSearchWriter(CallbackInfo ci) {
        renviria$closeWriter();
    }

    @Inject(method = "removeAll", at = @At("HEAD"), remap = false)
    private void renviria$closeSearchWriterForDelete(CallbackInfoReturnable<Boolean> ci) {
        renviria$closeWriter();
    }

    @Unique
    private void renviria$writePending() {
        // Synchronizes on the same monitor as renviria$closeWriter, so a refresh cannot close the
        // writer during a batch.
        synchronized (this) {
            // The count is taken once, so entries appended after this point stay pending for the
            // next batch.
            var count = pending.size();
            // With nothing pending, only the character counter is reset.
            if (count == 0) {
                renviria$pendingChars = 0;
                return;
            }

            if (!renviria$marked) {
                renviria$marked = true;
                MixinApplied.mark("search.LuceneSearchStorageMixin");
                LogManager.getLogger(LuceneSearchStorageMixin.class)
                        .info("JEI Async: writing search strings in batches so they are not all held until the index closes");
            }
            var writer = renviria$openWriter();
            var written = 0;
            try {
                for (var i = 0; i < count; i++) {
                    var entry = pending.get(i);
                    var doc = new Document();
                    // StringField indexes the whole key as a single term and does not store it.
                    doc.add(new StringField(KEY_FIELD, renviria$keyOf(entry), Field.Store.NO));
                    var v = renviria$valueOf(entry);
                    // The same id is added twice: once as a per-document numeric value and once as
                    // an indexed point.
                    doc.add(new NumericDocValuesField(VALUE_FIELD, v));
                    doc.add(new IntPoint(VALUE_FIELD, v));
                    writer.addDocument(doc);
                    written++;
                }
            } catch (IOException e) {
                // The entries already written are dropped from the pending list before the wrapped
                // exception is rethrown.
                renviria$abandonWriter(e, written);
                throw new UncheckedIOException(e);
            } catch (RuntimeException e) {
                renviria$abandonWriter(e, written);
                throw e;
            }

            // Remove only the entries written above; more may have been appended meanwhile.
            if (pending.size() == count) {
                pending.clear();
            } else {
                pending.subList(0, count).clear();
            }
            renviria$pendingChars = 0;
        }
    }

    @SuppressWarnings("ConstantValue")
    @Unique
    private IndexWriter renviria$openWriter() {
        var writer = renviria$writer;
        if (writer != null) return writer;

        var mergePolicy = new TieredMergePolicy();
        // Merges are capped at 32 MB segments and 4 segments at a time, the RAM buffer is 8 MB,
        // and the serial scheduler runs merges on the thread that writes.
        mergePolicy.setMaxMergedSegmentMB(32.0);
        mergePolicy.setMaxMergeAtOnce(4);
        var config = new IndexWriterConfig(ANALYZER);
        config.setRAMBufferSizeMB(8.0);
        config.setMergePolicy(mergePolicy);
        config.setMergeScheduler(new SerialMergeScheduler());
        try {
            // Opens the shared directory with the default open mode, which appends to an existing
            // index.
            writer = new IndexWriter(directory, config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        renviria$writer = writer;
        return writer;
    }

    @Unique
    private void renviria$closeWriter() {
        synchronized (this) {
            var writer = renviria$writer;
            if (writer == null) return;
            renviria$writer = null;
            try {
                // Closing commits the written documents; readerDirty is set only if the close
                // succeeds, but the field is already cleared either way.
                writer.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            readerDirty = true;
        }
    }

    @Unique
    private void renviria$abandonWriter(Exception failure, int written) {
        // closing the writer keeps the documents already added, so their entries leave the pending list
        pending.subList(0, written).clear();
        // The writer is detached before closing, so a later batch opens a new one even if this
        // close fails.
        var writer = renviria$writer;
        renviria$writer = null;
        if (writer == null) return;

        try {
            writer.close();
        } catch (IOException closeFailure) {
            // The close failure is attached to the original failure, which the caller rethrows.
            failure.addSuppressed(closeFailure);
        }

        readerDirty = true;
    }

    @Unique
    private static String renviria$keyOf(Object entry) {
        renviria$bind(entry);
        try {
            var keyCall = renviria$keyCall;
            // invokeExact needs the exact (Object)String type, which the handle gets from asType
            // in renviria$bind.
            if (keyCall != null) return (String) keyCall.invokeExact(entry);
            return (String) renviria$keyReflect.invoke(entry);
        } catch (Throwable t) {
            // Any failure, including an unbound reflective method, is rethrown as
            // IllegalStateException.
            throw new IllegalStateException("JEI Async: cannot read a search key", t);
        }
    }

    @Unique
    private static int renviria$valueOf(Object entry) {
        renviria$bind(entry);
        try {
            var valueCall = renviria$valueCall;
            if (valueCall != null) return (int) valueCall.invokeExact(entry);
            return (int) renviria$valueReflect.invoke(entry);
        } catch (Throwable t) {
            throw new IllegalStateException("JEI Async: cannot read a search value", t);
        }
    }

    @Unique
    private static void renviria$bind(Object entry) {
        // the value handles are set last, so once one is seen both are
        if (renviria$valueCall != null || renviria$valueReflect != null) return;
        // Second check under the class lock, so only one thread binds the handles.
        synchronized (LuceneSearchStorageMixin.class) {
            if (renviria$valueCall != null || renviria$valueReflect != null) return;

            // The handles are bound to the class of the first entry seen and are reused for every
            // later entry.
            var type = entry.getClass();
            try {
                var lookup = MethodHandles.lookup();
                renviria$keyCall = lookup
                        .findVirtual(type, "key", MethodType.methodType(String.class))
                        .asType(MethodType.methodType(String.class, Object.class));
                renviria$valueCall = lookup
                        .findVirtual(type, "valueId", MethodType.methodType(int.class))
                        .asType(MethodType.methodType(int.class, Object.class));
            } catch (ReflectiveOperationException handleFailure) {
                try {
                    // The fallback uses the declared methods with setAccessible, for when the
                    // lookup from this class cannot reach key() or valueId().
                    var key = type.getDeclaredMethod("key");
                    var value = type.getDeclaredMethod("valueId");
                    key.setAccessible(true);
                    value.setAccessible(true);
                    renviria$keyReflect = key;
                    renviria$valueReflect = value;
                } catch (ReflectiveOperationException reflectFailure) {
                    handleFailure.addSuppressed(reflectFailure);
                    throw new IllegalStateException("JEI Async: cannot read a search index entry", handleFailure);
                }
            }
        }
    }
}
