/*
 * Parses two numbers, y then x, and returns Math.atan2(y, x) as Double.toString text, so an angle
 * of pi prints as 3.141592653589793 and 0 prints as 0.0; getDescription gives the metadata for
 * ATN2.
 */
package CaltaRia;

/**
 * 
 * Returns the angle in radians between the positive x-axis and the ray from the origin to the point (y, x).
 *
 */
public class Atan2Function extends SqlMathFunction {

  @Override
  public String getDescription() {
    // Names the two inputs, y first, and a double output.
    return "<rsb:info title='ATN2 ( float_expression1 , float_expression2 )' desc='Returns the angle in radians between the positive x-axis and the ray from the origin to the point (y, x) where x and y are the values of the two specified float expressions.'><ns prefix=" +
      "SqlMath" +
      "        name=http://www.vendor.example/formatters/string /><input name='float_expression1' desc='The float expression that is the y-coordinate.' required='true' /><input name='float_expression2' desc='The float expression that is the x-coordinate.' required='true' /><output desc='The angle in radians between the two coordinates.' xs:type='double'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] parameters)
      throws FeedException {
    // The first parameter is y and the second is x, in that order.
    if (parameters.length != 2) {
      // One parameter or three fail here, before any parsing happens.
      throw ErrorFactory.createException("ATN2",
                                  "Two parameters are required.");
    }

    double[] d = new double[1];
    double f1, f2;

    // parseDouble writes into d[0] and returns false on bad input. The same array is reused for
    // both arguments.
    if (!NumericArgs.parseDouble(parameters[0], d)) {
      NumericArgs.invalidNumber("ATN2", parameters[0]);
    }
    f1 = d[0];

    if (!NumericArgs.parseDouble(parameters[1], d)) {
      NumericArgs.invalidNumber("ATN2", parameters[1]);
    }
    f2 = d[0];

    // This is Math.atan2(y, x). For example, (1, 1) gives about 0.785 and (1, 0) gives about
    // 1.571.
    return "" +
      Math.atan2(f1, f2);
  }

}
