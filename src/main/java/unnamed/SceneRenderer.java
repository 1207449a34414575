/*
 * Renders one GameUnit model into a 70-pixel-high offscreen image using M3G. The constructor
 * builds a World with a background image and a ChaseCamera. loadModel replaces the model, setState
 * picks its animation mode, and renderFrame advances the model each frame and draws the world into
 * the buffer. setState needs a loaded model, because it calls methods on it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.World;

public class SceneRenderer
{
	private World world;
	private Image buffer;
	private Graphics3D graphics3D;
	private Graphics bufferGraphics;
	private Background background;
	private ChaseCamera camera;
	private GameUnit model;
	/**
	 * This is the fixed height of both the buffer and the camera view.
	 */
	private static final int HEIGHT = 70;

	/**
	 * renderFrame switches on lastState, which setState keeps equal to state.
	 */
	private int lastState;
	private int state;
	
	public SceneRenderer(int bufferWidth, int bufferHeight)
	{
		world = new World();
		background = new Background();

		// Starting at -1 lets the first setState run for any state.
		state = -1;

		buffer = Image.createImage(bufferWidth, HEIGHT);
		graphics3D = Graphics3D.getInstance();
		bufferGraphics = buffer.getGraphics();

		int backgroundId = 298;
		Image2D img = new Image2D(Image2D.RGB, main.GameCanvas.sprites.getSprite(backgroundId).image);
		background.setImage(img);

		for (int i = world.getChildCount(); i > 0; i--)
		{
			world.removeChild(world.getChild(0));
		}
		world.setBackground(background);

		camera = new ChaseCamera(bufferWidth, HEIGHT, 2, 1f);
		world.addChild(camera);
		world.setActiveCamera(camera);
	}

	public final Image getBuffer()
	{
		return buffer;
	}

	public final void loadModel(short[] p, short model)
	{
		// Ids of 5000 and above are reduced by 5000; for example, 5012 becomes 12.
		if (model >= 5000)
		{
			model -= 5000;
		}

		if (this.model != null)
		{
		  world.removeChild(this.model.getNativeNode());
		  // Resetting state lets the setState(1) below run again for the new model.
		  state = -1;
		}

		this.model = new GameUnit(true, 16);
		this.model.setVisible(true);
		this.world.addChild(this.model.getNativeNode());

		if (p != null)
		{
			// The model key is p[8]*3 + p[7] - 10; p[8]=4 and p[7]=1 give 3.
			byte modelKey = (byte) ((p[8] * 3) + p[7] - 10);
			this.model.setModelKey(modelKey);
			this.model.setStats(p);
			setState(1);
		}
		else
		{
			MarkerUnit.dispatchCode(model, this.model);
			setState(1);
		}
		this.model.setPosition(100, 100);

		this.model.getNativeNode().scale(2f, 2f, 2f);

		// The camera distance is 80 when the model has a sub part and 70 otherwise.
		if (this.model.hasSub)
		{
			this.model.setController(this.camera, 80f);
		}
		else
		{
			this.model.setController(this.camera, 70f);
		}

		this.model.rotateY(180f);

	}

	public final void setState(int state)
	{
		if (this.state == state)
			return;
		this.state = state;
		lastState = state;

		// States 4, 5 and 6 stop playback and send event 27 before the animation change below.
		if (state == 6 || state == 4 || state == 5)
		{
			model.playing = false;
			model.handleEvent(27, null, null);
		}

		switch (state)
		{
			case 0 :
				break;
			case 1 :
			case 5 :
				model.rotateY(60f);
				model.enterState(101);
				break;
			case 2 :
			case 4 :
				model.enterState(100);
				break;
			case 3 :
			case 6 :
				model.enterState(101);
				model.enterState(103);
				model.enterState(101);
				model.enterState(103);
				break;
			default :
				break;

		}
	}

	public final void renderFrame(int duration, float increment)
	{
		try
		{
			switch (lastState)
			{
				case 0 :
					model.rotateY(60f * increment);
					break;
				// States 1 and 5 fall through into update, so they turn 60 degrees per unit of
				// increment and also animate; state 0 only turns.
				case 1 :
				case 5 :
					model.rotateY(60f * increment);
				case 2 :
				case 4 :
				 model.update(duration, increment);
					break;
				case 3 :
				case 6 :
					model.update(duration, increment);
					break;
				default :
					break;
			}

			graphics3D.bindTarget(bufferGraphics);
			graphics3D.render(world);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The target is released even when rendering throws.
			graphics3D.releaseTarget();
		}
	}

	/**
	 * This constructor leaves every field null.
	 */
	public SceneRenderer()
	{
	}
}
