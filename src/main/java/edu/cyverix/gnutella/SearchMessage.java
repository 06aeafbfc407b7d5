package edu.cyverix.gnutella;

/**
 * A Gnutella query message.
 */
class SearchMessage extends Message
{
    /**
     * Class constructor.
     *
     * @param criteria	The text to use in the search.
     * @param minSpeed	The MiniNum Speed for the client issuing the query
     * @see Message
     */
    public SearchMessage(String criteria, int minSpeed)
    {
        // 128 is 0x80, the type Router dispatches as a search query.
        super(128);    //query message type
        _criteria = criteria;
        _minSpeed = minSpeed;
        buildPayload();
    }

   	public SearchMessage(byte []message)
    {
        super(message);

    }

    /**
     * Builds the query payload that consists of the MinSpeed and search criteria.
     */
    public void buildPayload()
    {
      // For example, "abc" gives 2 + 3 + 1 = 6 bytes.
      int payloadLen = 2 + _criteria.length() + 1;   //2 byte for Minimum speed + length of search String + 1 byte for null char
      byte[]searchPayload = new byte[payloadLen];
      byte[]speed = new byte[2];
      speed[0] = (byte)(_minSpeed & 0xFF);
      // Min speed is stored little-endian and only its low 16 bits are kept. For example, 300 is
      // stored as 0x2C, 0x01.
      speed[1] = (byte)((_minSpeed & 0xFF00) >> 8);
      System.arraycopy(speed, 0, searchPayload, 0, 2);
      System.arraycopy(_criteria.getBytes(), 0, searchPayload, 2, _criteria.length());
      searchPayload[payloadLen-1] = (byte)0x00;           //null ended string
      addPayload(searchPayload);
    }

    private String _criteria;
    private int _minSpeed;
}
