package brivetro.qmodeling.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A plain block for the coloured outline set. Its texture is drawn cut out, so it does not hide
 * the faces of its neighbours.
 */
public class FlatCutoutOutlineBlock extends Block {
    public FlatCutoutOutlineBlock() {
        super(BlockBehaviour.Properties.of().noOcclusion());
    }
}
