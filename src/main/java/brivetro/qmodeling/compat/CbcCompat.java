/*
 * Registers the mod's workspace blocks with Create Big Cannons' block armor system at runtime
 * through reflection, so the code never links to that mod. Common setup queues the registration,
 * which loads three classes by name and builds a provider proxy plus a serializer proxy that
 * always returns that provider. It then registers the serializer for four blocks. Hardness and
 * toughness queries are answered from the workspace block entity at the queried position. The
 * shared static armorEnabled flag drops every answer to the floor value, and any reflective
 * failure leaves the registration off.
 */
package brivetro.qmodeling.compat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.registry.ModBlocks;

public final class CbcCompat {
    /**
     * Floor for every hardness and toughness answer; it is returned whenever armor does not apply
     * and also caps configured values from below through Math.max.
     */
    private static final double DISABLED_ARMOR_VALUE = 0.01D;
    private static final String MOD_ID = "createbigcannons";
    private static final String HANDLER_CLASS = "rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler";
    private static final String SERIALIZER_CLASS = "rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesSerializer";
    private static final String PROVIDER_CLASS = "rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider";

    /**
     * Guards against registering twice if setup work runs again.
     */
    private static boolean registered;
    /**
     * Read on every query rather than baked into the proxies, so toggling it affects all
     * workspaces immediately without re-registering.
     */
    private static boolean armorEnabled = true;

    private CbcCompat() {
    }

    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the reflective registration to the main thread instead of the
        // parallel setup thread.
        event.enqueueWork(CbcCompat::registerRuntimeCompat);
    }

    public static boolean isArmorEnabled() {
        return armorEnabled;
    }

    public static void setArmorEnabled(boolean enabled) {
        armorEnabled = enabled;
    }

    private static void registerRuntimeCompat() {
        // The mod check comes before any Class.forName, so the foreign classes are never loaded
        // when the mod is absent.
        if (registered || !ModList.get().isLoaded(MOD_ID)) {
            return;
        }
        try {
            Class<?> handlerClass = Class.forName(HANDLER_CLASS);
            Class<?> serializerClass = Class.forName(SERIALIZER_CLASS);
            Class<?> providerClass = Class.forName(PROVIDER_CLASS);

            // The provider is built first because the serializer proxy captures it and hands it
            // back.
            Object provider = createProviderProxy(providerClass);
            Object serializer = createSerializerProxy(serializerClass, provider);

            // Looked up by exact parameter types; a changed signature throws
            // NoSuchMethodException, which the catch below absorbs.
            Method registerMethod = handlerClass.getMethod("registerCustomSerializer", Block.class, serializerClass);
            registerMethod.invoke(null, ModBlocks.WORKSPACE.get(), serializer);
            registerMethod.invoke(null, ModBlocks.WORKSPACE_HATCH.get(), serializer);
            registerMethod.invoke(null, ModBlocks.WORKSPACE_DOOR.get(), serializer);
            registerMethod.invoke(null, ModBlocks.WORKSPACE_SEAT.get(), serializer);
            // Set only after all four calls succeed; if a later call throws, earlier blocks stay
            // registered but the flag remains false.
            registered = true;
        } catch (Throwable ignored) {
            // CBC API missing or changed incompatibly; compat stays unregistered.
        }
    }

    private static Object createProviderProxy(Class<?> providerClass) {
        // Dispatch is by method name alone, so overloads share a branch; Object methods get
        // identity semantics and any other method gets a zero or null default.
        InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
            case "hardness" -> resolveHardnessValue(args);
            case "toughness" -> resolveToughnessValue(args);
            case "containedBlockStates" -> resolveContainedStates(args);
            case "toString" -> "qmodeling-cbc-provider";
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> defaultValue(method.getReturnType());
        };
        return Proxy.newProxyInstance(providerClass.getClassLoader(), new Class<?>[]{providerClass}, handler);
    }

    private static Object createSerializerProxy(Class<?> serializerClass, Object provider) {
        InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
            // JSON and network input are ignored: loading and decoding both yield the same shared
            // provider, and encoding writes nothing.
            case "loadBlockArmorPropertiesFromJson" -> provider;
            case "toNetwork" -> null;
            case "fromNetwork" -> provider;
            case "toString" -> "qmodeling-cbc-serializer";
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> defaultValue(method.getReturnType());
        };
        return Proxy.newProxyInstance(serializerClass.getClassLoader(), new Class<?>[]{serializerClass}, handler);
    }

    /**
     * Expects a Level at args[0] and a BlockPos at args[2]; any other shape, a missing workspace,
     * or disabled armor yields the floor. Example: hardness 0 and legacy armor 4 gives 4; hardness
     * 0.005 gives max(0.01, 0.005) = 0.01.
     */
    private static double resolveHardnessValue(Object[] args) {
        if (args == null || args.length < 3) {
            return DISABLED_ARMOR_VALUE;
        }
        if (args[0] instanceof Level level && args[2] instanceof BlockPos pos) {
            if (level.getBlockEntity(pos) instanceof WorkspaceBlockEntity workspace) {
                if (!armorEnabled) {
                    return DISABLED_ARMOR_VALUE;
                }
                return Math.max(DISABLED_ARMOR_VALUE, resolveConfiguredValue(workspace.getCbcHardness(), workspace.getCbcArmor()));
            }
            return DISABLED_ARMOR_VALUE;
        }
        return DISABLED_ARMOR_VALUE;
    }

    /**
     * Same flow as hardness, using the workspace's toughness as the primary value.
     */
    private static double resolveToughnessValue(Object[] args) {
        if (args == null || args.length < 3) {
            return DISABLED_ARMOR_VALUE;
        }
        if (args[0] instanceof Level level && args[2] instanceof BlockPos pos) {
            if (level.getBlockEntity(pos) instanceof WorkspaceBlockEntity workspace) {
                if (!armorEnabled) {
                    return DISABLED_ARMOR_VALUE;
                }
                return Math.max(DISABLED_ARMOR_VALUE, resolveConfiguredValue(workspace.getCbcToughness(), workspace.getCbcArmor()));
            }
            return DISABLED_ARMOR_VALUE;
        }
        return DISABLED_ARMOR_VALUE;
    }

    /**
     * A non-positive value counts as unset: primary 0 and legacy 3 gives 3, while both 0 or
     * negative gives the floor.
     */
    private static double resolveConfiguredValue(double primary, double legacy) {
        if (primary > 0.0D) {
            return primary;
        }
        if (legacy > 0.0D) {
            return legacy;
        }
        return DISABLED_ARMOR_VALUE;
    }

    /**
     * Reports only the queried state at args[1] as the contained state, or nothing when it is
     * absent.
     */
    private static List<BlockState> resolveContainedStates(Object[] args) {
        if (args != null && args.length > 1 && args[1] instanceof BlockState state) {
            return Collections.singletonList(state);
        }
        return Collections.emptyList();
    }

    /**
     * A proxy unboxes the handler's result for primitive return types, so returning null there
     * would throw; each primitive gets its zero and reference types get null.
     */
    private static Object defaultValue(Class<?> returnType) {
        if (returnType == void.class) {
            return null;
        } else if (returnType == boolean.class) {
            return false;
        } else if (returnType == byte.class) {
            return (byte) 0;
        } else if (returnType == short.class) {
            return (short) 0;
        } else if (returnType == int.class) {
            return 0;
        } else if (returnType == long.class) {
            return 0L;
        } else if (returnType == float.class) {
            return 0.0F;
        } else if (returnType == double.class) {
            return 0.0D;
        } else if (returnType == char.class) {
            return '\0';
        }
        return null;
    }
}
