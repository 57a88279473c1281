// Stand-in for JEI Forge's ModHelper: mod names and logo bytes by mod id, read from the mods.toml files on the
// class path (as Forge's mod list has them), cached per mod id.
package mezz.jei.forge.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import mezz.jei.common.platform.IPlatformModHelper;

import org.apache.logging.log4j.LogManager;

public class ModHelper implements IPlatformModHelper {
    private static volatile Map<String, Config> modInfos;

    private Map<String, String> cache = new HashMap<>();
    private Map<String, Optional<byte[]>> modIconCache = new HashMap<>();

    @Override
    public String getModNameForModId(String modId) {
        return cache.computeIfAbsent(modId, this::computeModNameForModId);
    }

    @Override
    public Optional<byte[]> getModIconBytes(String modId) {
        return modIconCache.computeIfAbsent(modId, this::computeModIconBytes);
    }

    private String computeModNameForModId(String modId) {
        Config info = modInfos().get(modId);
        String displayName = info == null ? null : info.get("displayName");
        if (displayName != null) {
            return displayName;
        }
        return modId.isEmpty() ? modId : Character.toUpperCase(modId.charAt(0)) + modId.substring(1);
    }

    private Optional<byte[]> computeModIconBytes(String modId) {
        Config info = modInfos().get(modId);
        String logoFile = info == null ? null : info.get("logoFile");
        if (logoFile == null) {
            return Optional.empty();
        }
        try (InputStream in = ModHelper.class.getClassLoader().getResourceAsStream(logoFile)) {
            return in == null ? Optional.empty() : Optional.of(in.readAllBytes());
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private static Map<String, Config> modInfos() {
        Map<String, Config> infos = modInfos;
        if (infos == null) {
            synchronized (ModHelper.class) {
                infos = modInfos;
                if (infos == null) {
                    infos = readModInfos();
                    modInfos = infos;
                }
            }
        }
        return infos;
    }

    private static Map<String, Config> readModInfos() {
        Map<String, Config> infos = new HashMap<>();
        try {
            // Unlike Forge's mod list, which holds only the loaded mods, this stub takes every
            // mods.toml the class loader finds; the first entry for a mod id wins.
            for (URL url : Collections.list(ModHelper.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    List<Config> mods = new TomlParser().parse(reader).get("mods");
                    if (mods != null) {
                        for (Config mod : mods) {
                            String modId = mod.get("modId");
                            if (modId != null) {
                                infos.putIfAbsent(modId, mod);
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    LogManager.getLogger().warn("Unreadable mods.toml at {}", url, e);
                }
            }
        } catch (IOException e) {
            LogManager.getLogger().warn("Could not list the mods.toml files", e);
        }
        return infos;
    }
}
