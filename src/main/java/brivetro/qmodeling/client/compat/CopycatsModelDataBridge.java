/*
 * Builds NeoForge ModelData for copycat-style blocks from a block state and stored NBT, using an
 * optional external API that is reached only through reflection. isCopycatPart decides whether to
 * try at all. buildBlockEntityLoadTag flattens the stored data into one block-entity tag and fills
 * in an id where it can. ensureApiLookup finds the static fromNBT overloads once, and invokeApi
 * tries them from the richest signature to the simplest. Every failed path ends in ModelData.EMPTY
 * instead of an exception.
 */
package brivetro.qmodeling.client.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public final class CopycatsModelDataBridge {

    /**
     * Candidate API classes, tried in order; the search stops at the first class that yields at
     * least one usable fromNBT overload.
     */
    private static final String[] API_CLASS_NAMES = new String[]{
        "com.copycatsplus.copycats.api.CopycatModelDataApi",
        "com.copycatsplus.copycats.api.CopycatModelData"
    };

    /**
     * Written only inside the class lock in ensureApiLookup and read without it, so volatile makes
     * the results visible once apiLookupDone is true. Any of the three methods may stay null when
     * no overload of that shape exists.
     */
    private static volatile boolean apiLookupDone;
    private static volatile Method apiFromNbtFull;
    private static volatile Method apiFromNbtStateTag;
    private static volatile Method apiFromNbtTag;

    private CopycatsModelDataBridge() {
    }

    /**
     * Runs three checks in turn: copycat material keys in the stored data (top level or nested), a
     * block registry namespace of "copycats", and finally a block class name containing "copycat"
     * in any case. For example, a class named FooCopyCatBlock matches because the name is
     * lower-cased with Locale.ROOT first.
     */
    public static boolean isCopycatPart(BlockState state, @Nullable CompoundTag storedData) {
        if (hasCopycatData(storedData)) {
            return true;
        }

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id != null && "copycats".equals(id.getNamespace())) {
            return true;
        }
        return state.getBlock().getClass().getName().toLowerCase(Locale.ROOT).contains("copycat");
    }

    /**
     * Never returns null. It returns EMPTY when the block is not a copycat part, when there is
     * nothing to load, or when no API overload produces a ModelData.
     */
    public static ModelData resolveModelDataFromApi(
        BlockState state,
        @Nullable CompoundTag storedData,
        @Nullable BlockAndTintGetter level,
        @Nullable BlockPos preferredPos
    ) {
        if (!isCopycatPart(state, storedData)) {
            return ModelData.EMPTY;
        }

        // Never null; it is empty only when nothing was stored and no id could be inferred.
        CompoundTag loadTag = buildBlockEntityLoadTag(state, storedData);
        if (loadTag.isEmpty()) {
            return ModelData.EMPTY;
        }

        ensureApiLookup();
        // The API overloads take a non-null position, so BlockPos.ZERO stands in when the caller
        // has none.
        ModelData resolved = invokeApi(state, loadTag, level, preferredPos == null ? BlockPos.ZERO : preferredPos);
        return resolved == null ? ModelData.EMPTY : resolved;
    }

    /**
     * Merges in this order: the contents of BlockEntityTag, then BlockEntityData, then the
     * remaining top-level keys, and each put overwrites the one before. For example,
     * {BlockEntityTag:{Material:A}, Material:B, display:{...}} becomes {Material:B} plus an
     * inferred id, because the top-level key wins and display is item-only. Values go in through
     * Tag.copy, so changing the result does not touch storedData.
     */
    public static CompoundTag buildBlockEntityLoadTag(BlockState state, @Nullable CompoundTag storedData) {
        CompoundTag loadData = new CompoundTag();
        if (storedData != null && !storedData.isEmpty()) {
            if (storedData.contains("BlockEntityTag", Tag.TAG_COMPOUND)) {
                copyCompound(loadData, storedData.getCompound("BlockEntityTag"));
            }
            if (storedData.contains("BlockEntityData", Tag.TAG_COMPOUND)) {
                copyCompound(loadData, storedData.getCompound("BlockEntityData"));
            }
            for (String key : storedData.getAllKeys()) {
                if ("BlockEntityTag".equals(key) || "BlockEntityData".equals(key)) {
                    continue;
                }
                if (isItemOnlyKey(key)) {
                    continue;
                }
                if (isWorkspaceInternalKey(key)) {
                    continue;
                }
                Tag value = storedData.get(key);
                if (value != null) {
                    loadData.put(key, value.copy());
                }
            }
        }
        ensureCopycatBlockEntityId(state, loadData);
        return loadData;
    }

    /**
     * An id string that is already present is never replaced, and ids are only inferred for blocks
     * in the "copycats" namespace. A material_data compound takes precedence and selects the
     * multistate id. Otherwise a Material or Item compound, or an EnableCT byte, selects the plain
     * id. With none of these, no id is added.
     */
    public static void ensureCopycatBlockEntityId(BlockState state, CompoundTag loadData) {
        if (loadData.contains("id", Tag.TAG_STRING)) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null || !"copycats".equals(id.getNamespace())) {
            return;
        }
        if (loadData.contains("material_data", Tag.TAG_COMPOUND)) {
            loadData.putString("id", "copycats:multistate_copycat");
        } else if (loadData.contains("Material", Tag.TAG_COMPOUND)
            || loadData.contains("Item", Tag.TAG_COMPOUND)
            || loadData.contains("EnableCT", Tag.TAG_BYTE)) {
            loadData.putString("id", "copycats:copycat");
        }
    }

    /**
     * Double-checked locking. The flag is set even when nothing is found, so a failed lookup is
     * never retried. Exceptions from loading or scanning a candidate class are swallowed, and the
     * next candidate is tried.
     */
    private static void ensureApiLookup() {
        if (apiLookupDone) {
            return;
        }
        synchronized (CopycatsModelDataBridge.class) {
            if (apiLookupDone) {
                return;
            }
            for (String className : API_CLASS_NAMES) {
                try {
                    // Passing false for initialize lets the class be inspected without running its
                    // static initializers.
                    Class<?> clazz = Class.forName(className, false, CopycatsModelDataBridge.class.getClassLoader());
                    scanApiMethods(clazz);
                    if (apiFromNbtFull != null || apiFromNbtStateTag != null || apiFromNbtTag != null) {
                        break;
                    }
                } catch (Exception ignored) {
                    // Optional compatibility path.
                }
            }
            apiLookupDone = true;
        }
    }

    /**
     * getMethods covers only public methods, including inherited ones, and only static ones named
     * fromNBT are kept. Each overload is sorted by its parameter shape. A later match of the same
     * shape replaces an earlier one.
     */
    private static void scanApiMethods(Class<?> clazz) {
        for (Method method : clazz.getMethods()) {
            if (!"fromNBT".equals(method.getName()) || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length == 4
                && BlockState.class.isAssignableFrom(params[0])
                && CompoundTag.class.isAssignableFrom(params[1])
                && (BlockAndTintGetter.class.isAssignableFrom(params[2]) || Level.class.isAssignableFrom(params[2]))
                && BlockPos.class.isAssignableFrom(params[3])) {
                apiFromNbtFull = method;
            } else if (params.length == 2 && BlockState.class.isAssignableFrom(params[0]) && CompoundTag.class.isAssignableFrom(params[1])) {
                apiFromNbtStateTag = method;
            } else if (params.length == 1 && CompoundTag.class.isAssignableFrom(params[0])) {
                apiFromNbtTag = method;
            }
        }
    }

    /**
     * Tries the fallback chain (state, tag, level, position), then (state, tag), then (tag). It
     * moves on whenever an overload is missing, throws or returns something other than ModelData.
     */
    private static ModelData invokeApi(BlockState state, CompoundTag loadTag, @Nullable BlockAndTintGetter level, BlockPos worldPos) {
        ModelData value = invokeFullApi(state, loadTag, level, worldPos);
        if (value != null) {
            return value;
        }
        value = invokeMethod(apiFromNbtStateTag, state, loadTag);
        if (value != null) {
            return value;
        }
        return invokeMethod(apiFromNbtTag, loadTag);
    }

    private static ModelData invokeFullApi(
        BlockState state,
        CompoundTag loadTag,
        @Nullable BlockAndTintGetter level,
        BlockPos worldPos
    ) {
        Method method = apiFromNbtFull;
        if (method == null) {
            return null;
        }
        try {
            // In practice level is passed only when it is non-null and an instance of the declared
            // third parameter type. In every other case null is passed as the third argument.
            Class<?> thirdType = method.getParameterTypes()[2];
            Object thirdArg = null;
            if (level != null && thirdType.isInstance(level)) {
                thirdArg = level;
            } else if (level instanceof Level mcLevel && thirdType.isAssignableFrom(Level.class)) {
                thirdArg = mcLevel;
            } else if (thirdType.isAssignableFrom(BlockAndTintGetter.class) && level != null) {
                thirdArg = level;
            }
            Object result = method.invoke(null, state, loadTag, thirdArg, worldPos);
            // A wrong return type or any exception, including one thrown inside the API and
            // wrapped in InvocationTargetException, becomes null so invokeApi can try the next
            // overload.
            return result instanceof ModelData modelData ? modelData : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The varargs array is forwarded as the argument list. The receiver is null because every
     * method cached here is static.
     */
    private static ModelData invokeMethod(@Nullable Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            Object result = method.invoke(null, args);
            return result instanceof ModelData modelData ? modelData : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Recursive. It checks the top level for material keys first, then looks inside the
     * BlockEntityTag and BlockEntityData wrappers. Null or empty data counts as no copycat data.
     */
    private static boolean hasCopycatData(@Nullable CompoundTag data) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        if (data.contains("Material", Tag.TAG_COMPOUND) || data.contains("material_data", Tag.TAG_COMPOUND)) {
            return true;
        }
        if (data.contains("BlockEntityTag", Tag.TAG_COMPOUND) && hasCopycatData(data.getCompound("BlockEntityTag"))) {
            return true;
        }
        return data.contains("BlockEntityData", Tag.TAG_COMPOUND) && hasCopycatData(data.getCompound("BlockEntityData"));
    }

    /**
     * Item-stack metadata keys that mean nothing to a block entity; they are left out of the load
     * tag.
     */
    private static boolean isItemOnlyKey(String key) {
        return "BlockStateTag".equals(key)
            || "Damage".equals(key)
            || "RepairCost".equals(key)
            || "display".equals(key)
            || "Enchantments".equals(key)
            || "HideFlags".equals(key)
            || "AttributeModifiers".equals(key)
            || "CanDestroy".equals(key)
            || "CanPlaceOn".equals(key);
    }

    /**
     * Keys with the QModeling prefix are never forwarded into the block-entity load tag.
     */
    private static boolean isWorkspaceInternalKey(String key) {
        return key != null && key.startsWith("QModeling");
    }

    /**
     * Entries already in target are overwritten by source entries with the same key.
     */
    private static void copyCompound(CompoundTag target, CompoundTag source) {
        for (String key : source.getAllKeys()) {
            Tag value = source.get(key);
            if (value != null) {
                target.put(key, value.copy());
            }
        }
    }
}
