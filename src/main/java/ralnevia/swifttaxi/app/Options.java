package ralnevia.swifttaxi.app;

//Options specific to the Full version of the game.
public class Options extends ralnevia.swifttaxi.Options
{
    /**
     * Full-version options; the only setting changed from the inherited defaults is doreg.
     */
    public Options()
    	{
    	 doreg = true;
    	}

}
