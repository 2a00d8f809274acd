package CaltaRia;

/**
 * A sequence of nine required elements followed by one optional element. optionalChecked records
 * that the optional element was already looked for, so the check is not repeated on a later decode
 * call.
 */
class ModeDetector extends AsnSequence {
   AsnPrimitive firstElement = new AsnPrimitive();
   AsnField secondElement = new AsnField();
   AsnField thirdElement = new AsnField();
   AsnField fourthElement = new AsnField();
   AsnField fifthElement = new AsnField();
   AsnField sixthElement = new AsnField();
   AsnField seventhElement = new AsnField();
   AsnField eighthElement = new AsnField();
   AsnField ninthElement = new AsnField();
   AsnOptionalField optionalElement = new AsnOptionalField();
   private boolean optionalChecked = false;

   public ModeDetector() {
      // 48 (0x30) is the DER tag of a constructed SEQUENCE.
      super.tag = 48;
   }

   /**
    * Writes the ten elements in declaration order into a separate writer, then wraps them with the
    * sequence tag before they reach output.
    */
   @Override
   public void encode(AsnWriter output) throws ExceptionFormatter {
      AsnWriter content = new AsnWriter();
      this.firstElement.encode(content);
      this.secondElement.encode(content);
      this.thirdElement.encode(content);
      this.fourthElement.encode(content);
      this.fifthElement.encode(content);
      this.sixthElement.encode(content);
      this.seventhElement.encode(content);
      this.eighthElement.encode(content);
      this.ninthElement.encode(content);
      if (this.optionalElement.isPresent()) {
         // 160 (0xA0) is context-specific tag [0], constructed; the tag is set again on every
         // encode.
         this.optionalElement.setTag(160);
         this.optionalElement.encode(content);
      }

      content.closeWithTag(super.tag);
      output.write(content.toByteArray());
   }

   /**
    * Decodes the elements strictly in order. Decoding stops at the first element that is not
    * complete and returns the offset reached; later elements are not touched.
    */
   @Override
   protected int decodeContent(byte[] data, int offset) {
      int afterFirst = this.firstElement.decode(data, offset);
      if (!this.firstElement.complete) {
         return afterFirst;
      } else {
         int afterSecond = this.secondElement.decode(data, afterFirst);
         if (!this.secondElement.complete) {
            return afterSecond;
         } else {
            int afterThird = this.thirdElement.decode(data, afterSecond);
            if (!this.thirdElement.complete) {
               return afterThird;
            } else {
               int afterFourth = this.fourthElement.decode(data, afterThird);
               if (!this.fourthElement.complete) {
                  return afterFourth;
               } else {
                  int afterFifth = this.fifthElement.decode(data, afterFourth);
                  if (!this.fifthElement.complete) {
                     return afterFifth;
                  } else {
                     int afterSixth = this.sixthElement.decode(data, afterFifth);
                     if (!this.sixthElement.complete) {
                        return afterSixth;
                     } else {
                        int afterSeventh = this.seventhElement.decode(data, afterSixth);
                        if (!this.seventhElement.complete) {
                           return afterSeventh;
                        } else {
                           int afterEighth = this.eighthElement.decode(data, afterSeventh);
                           if (!this.eighthElement.complete) {
                              return afterEighth;
                           } else {
                              int afterNinth = this.ninthElement.decode(data, afterEighth);
                              if (!this.ninthElement.complete) {
                                 return afterNinth;
                              } else {
                                 if (!this.optionalChecked) {
                                    // Data that ends right after the ninth element means no
                                    // optional element. optionalChecked stays false here, so a
                                    // later call with more data can still look for it.
                                    if (afterNinth >= data.length) {
                                       return this.finishDecode(data, afterNinth);
                                    }

                                    // Runs at most once per instance; the outcome is kept in
                                    // optionalElement.
                                    this.checkOptionalField(data, afterNinth);
                                 }

                                 if (this.optionalElement.isPresent()) {
                                    afterNinth = this.optionalElement.decode(data, afterNinth);
                                 }

                                 return this.finishDecode(data, afterNinth);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   // Marks the optional element as present when tag 48 (a PKCS#1 key's other primes) or 160 (as
   // encode writes it) follows
   private void checkOptionalField(byte[] data, int offset) {
      if (this.readTag(data, offset) == 48 || this.readTag(data, offset) == 160) {
         this.optionalElement.setPresent(true);
      }

      this.optionalChecked = true;
   }
}
