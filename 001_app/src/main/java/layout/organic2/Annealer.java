/*
 * Wraps another layout step and rescales the vector that step returns. evaluate first checks
 * whether timeModel, given the state's size factor, reports a boundary, or whether factor is zero;
 * in either case it hands back the caller's point untouched. Otherwise it runs the inner step and
 * rescales the returned vector. The new length is model applied to where the old length falls
 * between start and end, multiplied by factor. timeModel's value becomes the point's weight. The
 * SliderModel constants are the selectable curves, and each returns 0 once its own isBoundary
 * holds for the input.
 */
package layout.organic2;

public class Annealer implements LayoutStep, ComponentContributor
{
	protected LayoutStep innerCalculator;
	private final double start;
	private final double end;
	/**
	 * end minus start. It may be negative, which reverses the mapping, but it is never zero: the
	 * constructor rejects zero because normalize divides by it.
	 */
	private final double length;

	/**
	 * Multiplies every rescaled length; at 0 evaluate treats the step as finished. Also reachable
	 * through getValue and setValue.
	 */
	private double factor = 1.0;
	protected SliderModel model;

	/**
	 * Defaults to constant, whose isBoundary is always false and whose weight is always 1, so by
	 * default only a zero factor stops the step.
	 */
	protected SliderModel timeModel = constant;

	/**
	 * Identity above 0 and 0 at or below 0; 0.3 gives 0.3.
	 */
	public static final SliderModel linear = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return v;
		}

		public boolean isBoundary(double d)
		{
			return d <= 0.0;
		}

		public String getName()
		{
			return "Linear";
		}
	};
	/**
	 * Falls from 1 at 0 to 0 at 1; 0.25 gives 0.75.
	 */
	public static final SliderModel linearNeg = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return 1.0 - v;
		}

		public boolean isBoundary(double d)
		{
			return d >= 1;
		}

		public String getName()
		{
			return "Linear Neg";
		}
	};
	public static final SliderModel constant = new SliderModel()
	{
		public double apply(double v)
		{
			return 1.0;
		}

		public boolean isBoundary(double d)
		{
			return false;
		}

		public String getName()
		{
			return "Constant";
		}
	};
	public static final SliderModel quad = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return v * v;
		}

		public boolean isBoundary(double d)
		{
			return d <= 0;
		}

		public String getName()
		{
			return "Quad";
		}
	};
	public static final SliderModel quadNeg = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return (1.0 - v) * (1.0 - v);
		}

		public boolean isBoundary(double d)
		{
			return d >= 1;
		}

		public String getName()
		{
			return "Quad Neg";
		}
	};
	public static final SliderModel cubic = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return v * v * v;
		}

		public boolean isBoundary(double d)
		{
			return d <= 0;
		}

		public String getName()
		{
			return "Cubic";
		}
	};
	public static final SliderModel cubicNeg = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return (1.0 - v) * (1.0 - v) * (1.0 - v);
		}

		public boolean isBoundary(double d)
		{
			return d >= 1;
		}

		public String getName()
		{
			return "Cubic Neg";
		}
	};
	public static final SliderModel sqrt = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return Math.sqrt(v);
		}

		public boolean isBoundary(double d)
		{
			return d <= 0;
		}

		public String getName()
		{
			return "Sqrt";
		}
	};
	public static final SliderModel sqrtNeg = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return Math.sqrt(1.0 - v);
		}

		public boolean isBoundary(double d)
		{
			return d >= 1;
		}

		public String getName()
		{
			return "Sqrt Neg";
		}
	};
	/**
	 * Stays 0 up to 0.5, then rises to 1 at 1; 0.75 gives 0.5.
	 */
	public static final SliderModel linear05 = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return 2 * v - 1;
		}

		public boolean isBoundary(double d)
		{
			return d <= 0.5;
		}

		public String getName()
		{
			return "Linear 0.5";
		}
	};

	/**
	 * Falls from 1 at 0 to 0 at 0.5 and stays 0 beyond; 0.25 gives 0.5.
	 */
	public static final SliderModel linear05Neg = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return -2 * v + 1;
		}

		public boolean isBoundary(double d)
		{
			return d >= 0.5;
		}

		public String getName()
		{
			return "Linear 0.5 NEG";
		}
	};
	/**
	 * Stays 0 up to 0.75, then 4v - 3 reaches 1 at 1; 0.875 gives 0.5.
	 */
	public static final SliderModel linear075 = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return 4 * v - 3;
		}

		public boolean isBoundary(double d)
		{
			return d <= 0.75;
		}

		public String getName()
		{
			return "Linear 0.75";
		}
	};

	/**
	 * Falls from 1 at 0 towards 0 at 0.75; 0.3 gives 1 - 0.4 = 0.6.
	 */
	public static final SliderModel linear075Neg = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;
			return - 4 * v / 3 + 1;
		}

		public boolean isBoundary(double d)
		{
			return d >= 0.75;
		}

		public String getName()
		{
			return "Linear 0.75 NEG";
		}
	};
	/**
	 * Has half the slope of linearNeg and reaches its boundary only at 2, so for alpha in 0..1 it
	 * stays between 1 and 0.5; 1 gives 0.5.
	 */
	public static final SliderModel linearDec05 = new SliderModel()
	{
		public double apply(double v)
		{
			if (isBoundary(v))
				return 0.0;

			return 1 - v / 2;
		}

		public boolean isBoundary(double d)
		{
			return d >= 2;
		}

		public String getName()
		{
			return "Linear Dec 0.5";
		}
	};

	/**
	 * These names are aliases that share the curve instances defined above.
	 */
	public static final SliderModel NAME = linear;

	public static final SliderModel LINEAR = linear;

	public static final SliderModel EXPONENTIAL = quad;

	public static final SliderModel STEP = constant;

	public static final SliderModel MODE_LINEAR = linear;

	public static final SliderModel MODE_EXPONENTIAL = EXPONENTIAL;

	/**
	 * Lists every curve defined above exactly once, with constant first.
	 */
	public static final SliderModel[] curves = new SliderModel[]{
		constant,
		linear, linearNeg,
		sqrt, sqrtNeg,
		quad, quadNeg,
		cubic, cubicNeg,
		linear05,linear05Neg,
		linear075, linear075Neg,
		linearDec05
	};

	/**
	 * start and end bound the raw vector length that normalize maps onto alpha 0..1. Equal values
	 * throw IllegalArgumentException.
	 */
	public Annealer(LayoutStep innerCalculator, SliderModel model, double start, double end)
	{
		this.innerCalculator = innerCalculator;
		this.model = model;
		this.start = start;
		this.end = end;
		length = end - start;
		if (length == 0)
			throw new IllegalArgumentException("Length must not be 0");
	}

	public SliderModel getTimeModel()
	{
		return timeModel;
	}

	public void setTimeModel(SliderModel timeModel)
	{
		this.timeModel = timeModel;
	}

	public Position evaluate(final NodeInfo nodes, final LayoutState state, final MutablePoint3D mutablePoint3d)
	{
		if (isFinished(state))
			return mutablePoint3d;

		// The cast requires the inner step to return a MutablePoint3D.
		MutablePoint3D result = (MutablePoint3D) innerCalculator.evaluate(nodes, state, mutablePoint3d);
		scaleByFactor(result);
		applyWeight(state, result);
		return result;
	}

	private void applyWeight(LayoutState state, MutablePoint3D result)
	{
		result.setWeight(applyTimeModel(state.getSizeFactor()));
	}

	private boolean isFinished(LayoutState state)
	{
		return timeModel.isBoundary(state.getSizeFactor()) || factor == 0.0;
	}

	/**
	 * Sets the vector's length to model(alpha) times factor and keeps its direction. Example:
	 * start 0, end 100, linear model, factor 2 and vector (30,40,0) of length 50 give alpha 0.5
	 * and normalized value 0.5. The scale is then 0.5*2/50 = 0.02, so the result is (0.6,0.8,0) of
	 * length 1.
	 */
	void scaleByFactor(MutablePoint3D result)
	{
		if (factor == 0.0)
		{
			result.reset();
			return;
		}

		final double unscaledX = result.getX();
		final double unscaledY = result.getY();
		final double unscaledZ = result.getZ();

		final double unscaledLength = result.length();

		// A zero vector has no direction to scale, so it is returned unchanged.
		if (unscaledLength == 0.0)
		{
			return;
		}

		final double length = normalize(unscaledLength);

		// A curve at its boundary yields 0, which clears the point instead of scaling it.
		if (length == 0.0)
		{
			result.reset();
			return;
		}

		final double scale = length * factor / unscaledLength;
		result.setX(unscaledX * scale);
		result.setY(unscaledY * scale);
		result.setZ(unscaledZ * scale);
	}

	/**
	 * Maps a raw length to alpha, where start gives 0 and end gives 1, then applies model. For
	 * start 10 and end 60, a length of 35 gives 0.5; lengths outside the range give alpha outside
	 * 0..1.
	 */
	double normalize(final double sliderLength)
	{
		final double alpha = ((sliderLength - start) / length);
		return model.apply(alpha);
	}

	double applyTimeModel(final double sizeFactor)
	{
		return timeModel.apply(sizeFactor);
	}

	double getEnd()
	{
		return end;
	}

	public SliderModel getModel()
	{
		return model;
	}

	public void setModel(SliderModel model)
	{
		this.model = model;
	}

	public double getFactor()
	{
		return factor;
	}

	public void setFactor(double factor)
	{
		this.factor = factor;
	}

	public double getValue() { return getFactor(); }

	public void setValue(double factor) { setFactor(factor); }

	double getStart()
	{
		return start;
	}

	public LayoutStep getInnerCalculator()
	{
		return innerCalculator;
	}

	/**
	 * Both names return the same wrapped step as getInnerCalculator.
	 */
	public LayoutStep getTarget() { return getInnerCalculator(); }

	public LayoutStep getStep() { return getInnerCalculator(); }

	/**
	 * Adds this step to the steps the layouter evaluates for every node.
	 */
	public void addComponents(OrganicLayouter2 layouter)
	{
		layouter.addStepListener(this);
	}

	public String toString()
	{
		return "WeightedCalculator{" +
		       "coreCalculator=" + innerCalculator +
		       ", factor=" + factor +
		       ", model=" + model +
		       ", timeModel=" + timeModel +
		       '}';
	}

	public interface SliderModel
	{
		double apply(double v);

		String getName();

		boolean isBoundary(double d);
	}
}
