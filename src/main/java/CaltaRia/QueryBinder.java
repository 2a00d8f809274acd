package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands on the tokens of a response.
 */
final class QueryBinder
{
    /**
     * Puts the tokens of the type first, in their order, so that a loop over the list meets them
     * before the others.
     */
    public static void receive(int tokenType, List<Base> tokens)
    {
        ArrayList<Base> first = new ArrayList<Base>();
        for (Base token : tokens)
        {
            if (token.tokenType == tokenType)
                first.add(token);
        }
        tokens.removeAll(first);
        tokens.addAll(0, first);
    }
}
